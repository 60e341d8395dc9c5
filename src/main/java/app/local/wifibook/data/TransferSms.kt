/*
 * Holds one SMS message for transfer and maps it to and from a flat JSON object whose keys match
 * its field names. Unset fields default to the Telephony inbox message type and to being read.
 */
package app.local.wifibook.data

import android.provider.Telephony
import org.json.JSONException
import org.json.JSONObject

data class TransferSms(
    val address: String,
    val body: String,
    val date: Long,
    val dateSent: Long = 0L,
    val type: Int = Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX,
    val read: Boolean = true,
    val threadHint: String = "",
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        // All seven fields are written, so fromJson restores every one of them.
        return JSONObject().apply {
            put("address", address)
            put("body", body)
            put("date", date)
            put("dateSent", dateSent)
            put("type", type)
            put("read", read)
            put("threadHint", threadHint)
        }
    }

    companion object {
        /**
         * Missing keys don't throw. Strings become empty, date and dateSent become 0, type falls
         * back to inbox and read falls back to true.
         */
        fun fromJson(obj: JSONObject): TransferSms {
            return TransferSms(
                address = obj.optString("address"),
                body = obj.optString("body"),
                date = obj.optLong("date"),
                dateSent = obj.optLong("dateSent"),
                type = obj.optInt("type", Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX),
                read = obj.optBoolean("read", true),
                threadHint = obj.optString("threadHint"),
            )
        }
    }
}
