package app.local.wifibook.data

/**
 * How many items of each kind were written; errors holds one line for each section that failed.
 */
data class ImportResult(
    val contactsSaved: Int,
    val smsSaved: Int,
    val eventsSaved: Int,
    val notesSaved: Int,
    val errors: List<String> = emptyList(),
)
