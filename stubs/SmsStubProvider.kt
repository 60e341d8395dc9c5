package app.local.wifibook.stubs

import android.net.Uri

/**
 * Stand-in for Android's SMS provider (content://sms): one table of messages.
 */
class SmsStubProvider : SqliteStubProvider(
    listOf(
        "CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, body TEXT, date INTEGER, " +
            "date_sent INTEGER, type INTEGER, read INTEGER, seen INTEGER)",
    )
) {
    /**
     * Every path, even inbox, reads all messages here, unlike Android.
     */
    override fun table(uri: Uri): String = "sms"
}
