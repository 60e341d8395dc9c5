package app.local.wifibook.data

import org.json.JSONException
import org.json.JSONObject

data class TransferCalendarEvent(
    val calendarName: String,
    val title: String,
    val description: String = "",
    val location: String = "",
    val dtStart: Long,
    val dtEnd: Long = 0L,
    val allDay: Boolean = false,
    val timezone: String = "",
    val rrule: String = "",
    val accountType: String = "",
    val accountName: String = "",
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("calendarName", calendarName)
            put("title", title)
            put("description", description)
            put("location", location)
            put("dtStart", dtStart)
            put("dtEnd", dtEnd)
            put("allDay", allDay)
            put("timezone", timezone)
            put("rrule", rrule)
            put("accountType", accountType)
            put("accountName", accountName)
        }
    }

    companion object {
        /**
         * Every field is optional: missing strings become empty, missing times 0 and a missing
         * allDay false; saveEvents fills in the end time and the time zone.
         */
        fun fromJson(obj: JSONObject): TransferCalendarEvent {
            return TransferCalendarEvent(
                calendarName = obj.optString("calendarName"),
                title = obj.optString("title"),
                description = obj.optString("description"),
                location = obj.optString("location"),
                dtStart = obj.optLong("dtStart"),
                dtEnd = obj.optLong("dtEnd"),
                allDay = obj.optBoolean("allDay"),
                timezone = obj.optString("timezone"),
                rrule = obj.optString("rrule"),
                accountType = obj.optString("accountType"),
                accountName = obj.optString("accountName"),
            )
        }
    }
}
