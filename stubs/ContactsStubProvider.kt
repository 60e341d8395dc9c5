package app.local.wifibook.stubs

import android.net.Uri

/**
 * Stand-in for Android's Contacts provider (com.android.contacts): raw contacts and their data
 * rows; queries of data see each row with its contact id and the contact's display name.
 */
class ContactsStubProvider : SqliteStubProvider(
    listOf(
        "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT)",
        "CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT)",
        "CREATE VIEW data_view AS SELECT data.*, raw_contact_id AS contact_id, (SELECT name.data1 FROM data name " +
            "WHERE name.raw_contact_id = data.raw_contact_id AND name.mimetype = 'vnd.android.cursor.item/name') AS display_name FROM data",
    )
) {
    /**
     * Unlike Android, no raw contacts are ever joined into one contact.
     */
    override fun queryTable(uri: Uri): String = table(uri) + "_view"
}
