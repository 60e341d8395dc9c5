package app.local.wifibook.data

import org.json.JSONException
import org.json.JSONObject

data class TransferNote(
    val title: String,
    val body: String,
    val createdAt: Long = 0L,
    val source: String = "",
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("title", title)
            put("body", body)
            put("createdAt", createdAt)
            put("source", source)
        }
    }

    companion object {
        /**
         * Every field is optional: missing strings become empty and a missing createdAt becomes 0,
         * which saveNotes reads as unknown.
         */
        fun fromJson(obj: JSONObject): TransferNote {
            return TransferNote(
                title = obj.optString("title"),
                body = obj.optString("body"),
                createdAt = obj.optLong("createdAt"),
                source = obj.optString("source"),
            )
        }
    }
}
