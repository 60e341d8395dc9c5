/*
 * Holds the receive screen's state as one immutable value; its defaults describe the start, before
 * any progress, error or completion.
 */
package app.local.wifibook.ui

data class ReceiveUiState(
    val pin: String = "",
    val localIp: String? = null,
    val deviceName: String = "",
    val status: String = "Подготовка…",
    val progress: Float = 0f,
    val error: String? = null,
    val done: Boolean = false,
    val resultSummary: String = "",
    val needDefaultSmsApp: Boolean = false,
)
