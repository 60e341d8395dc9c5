/*
 * Holds one calendar's account details and derives whether it is Google-backed and writable.
 */
package app.local.wifibook.data

import android.provider.CalendarContract

data class CalendarInfo(
    val id: Long,
    val displayName: String,
    val accountName: String,
    val accountType: String,
    val accessLevel: Int,
    val isPrimary: Boolean,
    ) {
    val isGoogle: Boolean
        get() = accountType.contains("google", true) || accountName.contains("@gmail.", true) || accountName.contains("@googlemail.", true)

    /**
     * True for contributor access or higher levels, such as editor or owner.
     */
    val canWrite: Boolean
        get() = accessLevel >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR
}
