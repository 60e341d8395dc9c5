package app.local.wifibook.ui

import java.io.File

/**
 * message is null while there is nothing to say; apkFile is set only when a newer version has
 * been downloaded and waits for Install.
 */
data class UpdateUiState(
    val checking: Boolean = false,
    val message: String? = null,
    val apkFile: File? = null,
)
