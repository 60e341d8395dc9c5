package app.local.wifibook.data

import android.content.ContentProviderOperation
import android.content.Context
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts

class ContactRepository(private val context: Context) {

    /**
     * Reads phones, e-mails and notes of every contact from the Data table, grouped by contact in
     * the order the provider returns them. Contacts without a name are skipped.
     */
    fun loadContacts(): List<TransferContact> {
        val byId = LinkedHashMap<Long, TransferContact>()
        context.contentResolver.query(
            Data.CONTENT_URI,
            arrayOf(Data.CONTACT_ID, Data.DISPLAY_NAME, Data.MIMETYPE, Data.DATA1),
            "${Data.MIMETYPE} IN (?, ?, ?, ?)",
            arrayOf(StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE, Note.CONTENT_ITEM_TYPE),
            Data.CONTACT_ID + " ASC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val name = cursor.getString(1).orEmpty()
                if (name.isBlank()) continue
                val value = cursor.getString(3).orEmpty().trim()
                val id = cursor.getLong(0)
                val contact = byId[id] ?: TransferContact(name)
                byId[id] = when (cursor.getString(2)) {
                    Phone.CONTENT_ITEM_TYPE -> if (value.isBlank()) contact else contact.copy(phones = contact.phones + value)
                    Email.CONTENT_ITEM_TYPE -> if (value.isBlank()) contact else contact.copy(emails = contact.emails + value)
                    Note.CONTENT_ITEM_TYPE -> contact.copy(note = value)
                    else -> contact
                }
            }
        }
        return byId.values.toList()
    }

    /**
     * Each contact becomes a new raw contact on the device, written in one batch with its name,
     * phones, e-mails and note.
     */
    fun saveContacts(
        contacts: List<TransferContact>,
        onProgress: (completed: Int, total: Int) -> Unit = { _, _ -> }
    ): Int {
        var saved = 0
        contacts.forEachIndexed { index, contact ->
            val ops = arrayListOf(
                ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                    .withValue(RawContacts.ACCOUNT_TYPE, null)
                    .withValue(RawContacts.ACCOUNT_NAME, null)
                    .build()
            )
            fun data(mimeType: String, value: String) {
                ops += ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, mimeType)
                    .withValue(Data.DATA1, value)
                    .build()
            }
            data(StructuredName.CONTENT_ITEM_TYPE, contact.displayName)
            contact.phones.forEach { data(Phone.CONTENT_ITEM_TYPE, it) }
            contact.emails.forEach { data(Email.CONTENT_ITEM_TYPE, it) }
            if (contact.note.isNotBlank()) data(Note.CONTENT_ITEM_TYPE, contact.note)
            if (context.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops).isNotEmpty()) saved++
            onProgress(index + 1, contacts.size)
        }
        return saved
    }
}
