/*
 * Converts a transfer bundle to UTF-8 JSON bytes and back. The bundle holds a device name, a pin
 * and four item lists. toJsonBytes writes a fixed version field, the two strings and one array per
 * list, filling each array with the items' own toJson objects. fromJsonBytes reads the same keys
 * back and hands each array to parseList with the matching item type's fromJson.
 */
package app.local.wifibook.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class TransferPayload(
    val deviceName: String,
    val pin: String,
    val contacts: List<TransferContact> = emptyList(),
    val sms: List<TransferSms> = emptyList(),
    val events: List<TransferCalendarEvent> = emptyList(),
    val notes: List<TransferNote> = emptyList(),
) {
    /**
     * Counts only list entries, not the device name or pin. For example, 3 contacts, 10 SMS, 0
     * events and 2 notes give 15.
     */
    val totalItems: Int
        get() = contacts.size + sms.size + events.size + notes.size

    /**
     * Lists the four counts in the same order as the constructor fields.
     */
    fun summaryRu(): String {
        return "контакты: ${contacts.size}, SMS: ${sms.size}, события: ${events.size}, заметки: ${notes.size}"
    }

    @Throws(JSONException::class)
    fun toJsonBytes(): ByteArray {
        val root = JSONObject()
        // Written as a fixed value; fromJsonBytes does not read it back.
        root.put("version", 2)
        root.put("deviceName", deviceName)
        root.put("pin", pin)

        val contactsArray = JSONArray()
        for (contact in contacts) {
            contactsArray.put(contact.toJson())
        }
        root.put("contacts", contactsArray)

        val smsArray = JSONArray()
        for (item in sms) {
            smsArray.put(item.toJson())
        }
        root.put("sms", smsArray)

        val eventsArray = JSONArray()
        for (event in events) {
            eventsArray.put(event.toJson())
        }
        root.put("events", eventsArray)

        val notesArray = JSONArray()
        for (note in notes) {
            notesArray.put(note.toJson())
        }
        root.put("notes", notesArray)

        // Encoded as UTF-8 to match the decoding in fromJsonBytes.
        return root.toString().toByteArray(Charsets.UTF_8)
    }

    companion object {
        @Throws(JSONException::class)
        fun fromJsonBytes(bytes: ByteArray): TransferPayload {
            // Throws JSONException when the decoded text is not a JSON object.
            val root = JSONObject(String(bytes, Charsets.UTF_8))
            // A missing deviceName becomes "Телефон", a missing pin becomes an empty string and a
            // missing list becomes empty.
            return TransferPayload(
                deviceName = root.optString("deviceName", "Телефон"),
                pin = root.optString("pin", ""),
                contacts = parseList(root, "contacts") { item -> TransferContact.fromJson(item) },
                sms = parseList(root, "sms") { item -> TransferSms.fromJson(item) },
                events = parseList(root, "events") { item -> TransferCalendarEvent.fromJson(item) },
                notes = parseList(root, "notes") { item -> TransferNote.fromJson(item) },
            )
        }

        @Throws(JSONException::class)
        private fun <T> parseList(
            root: JSONObject,
            key: String,
            mapper: (JSONObject) -> T,
        ): List<T> {
            val result = mutableListOf<T>()
            // An absent key or a non-array value yields an empty list instead of an error.
            val array = root.optJSONArray(key) ?: return result
            for (i in 0 until array.length()) {
                // getJSONObject throws if any element is not an object, so one malformed entry
                // fails the whole payload.
                result.add(mapper(array.getJSONObject(i)))
            }
            return result
        }
    }
}
