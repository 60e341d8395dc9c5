/*
 * Pairs a transfer payload with an optional notes hint, which defaults to empty.
 */
package app.local.wifibook.data

data class CollectResult(
    val payload: TransferPayload,
    val notesHint: String = "",
)
