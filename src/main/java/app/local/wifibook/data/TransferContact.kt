package app.local.wifibook.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class TransferContact(
    val displayName: String,
    val phones: List<String> = emptyList(),
    val emails: List<String> = emptyList(),
    val note: String = "",
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("displayName", displayName)
            put("phones", JSONArray(phones))
            put("emails", JSONArray(emails))
            put("note", note)
        }
    }

    companion object {
        /**
         * Every field is optional: a missing name or note becomes empty and missing lists become
         * empty lists.
         */
        fun fromJson(obj: JSONObject): TransferContact {
            return TransferContact(
                displayName = obj.optString("displayName"),
                phones = obj.optJSONArray("phones").toStrings(),
                emails = obj.optJSONArray("emails").toStrings(),
                note = obj.optString("note"),
            )
        }

        private fun JSONArray?.toStrings(): List<String> =
            if (this == null) emptyList() else (0 until length()).map { optString(it) }
    }
}
