/*
 * Copies events between the Android calendar provider and TransferCalendarEvent values. loadEvents
 * reads non-deleted events in start order and attaches each one's calendar name and account, taken
 * from loadCalendars. saveEvents inserts events back into the provider. It picks a writable
 * calendar for each event through resolveTargetCalendarId, which falls back to ensureLocalCalendar
 * when no calendar is writable. loadCalendars is the shared lookup: it queries the provider on
 * every call and sorts calendars so that firstOrNull prefers Google ones, then primary, then
 * writable. The two suspend methods do their provider work on the IO dispatcher, while the other
 * public methods block the calling thread.
 */
package app.local.wifibook.data

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.CalendarContract
import android.text.format.DateUtils
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds only the Context, whose content resolver serves every query and insert. Nothing is kept
 * between calls, so each method sees the provider's current state.
 */
class CalendarRepository(private val context: Context) {

    /**
     * Stops after limit events have been collected, so with the default a table of 30000 rows
     * yields the first 20000 by start time.
     */
    suspend fun loadEvents(limit: Int = 20000): List<TransferCalendarEvent> =
        withContext(Dispatchers.IO) {
            // Keyed by calendar id so each event row can look up its calendar's display name and
            // account without another query. Rows whose calendar is not found get the fallback
            // name and empty account fields.
            val calendars = loadCalendars().associateBy { it.id }
            val out = mutableListOf<TransferCalendarEvent>()
            context.contentResolver.query(
                CalendarContract.Events.CONTENT_URI,
                arrayOf(
                    CalendarContract.Events.CALENDAR_ID,
                    CalendarContract.Events.TITLE,
                    CalendarContract.Events.DESCRIPTION,
                    CalendarContract.Events.EVENT_LOCATION,
                    CalendarContract.Events.DTSTART,
                    CalendarContract.Events.DTEND,
                    CalendarContract.Events.DURATION,
                    CalendarContract.Events.ALL_DAY,
                    CalendarContract.Events.EVENT_TIMEZONE,
                    CalendarContract.Events.RRULE,
                    CalendarContract.Events.DELETED
                ),
                "${CalendarContract.Events.DELETED}=0",
                null,
                CalendarContract.Events.DTSTART + " ASC"
            )?.use { cursor ->
                val idIdx = cursor.getColumnIndex(CalendarContract.Events.CALENDAR_ID)
                val titleIdx = cursor.getColumnIndex(CalendarContract.Events.TITLE)
                val descIdx = cursor.getColumnIndex(CalendarContract.Events.DESCRIPTION)
                val locationIdx = cursor.getColumnIndex(CalendarContract.Events.EVENT_LOCATION)
                val startIdx = cursor.getColumnIndex(CalendarContract.Events.DTSTART)
                val endIdx = cursor.getColumnIndex(CalendarContract.Events.DTEND)
                val durationIdx = cursor.getColumnIndex(CalendarContract.Events.DURATION)
                val allDayIdx = cursor.getColumnIndex(CalendarContract.Events.ALL_DAY)
                val tzIdx = cursor.getColumnIndex(CalendarContract.Events.EVENT_TIMEZONE)
                val rruleIdx = cursor.getColumnIndex(CalendarContract.Events.RRULE)
                while (cursor.moveToNext() && out.size < limit) {
                    // A missing column gives -1, which matches no calendar in the map.
                    val calId = if (idIdx >= 0) cursor.getLong(idIdx) else -1L
                    val cal = calendars[calId]
                    val title = if (titleIdx >= 0) cursor.getString(titleIdx).orEmpty() else ""
                    val dtStart = if (startIdx >= 0) cursor.getLong(startIdx) else 0L
                    // Rows with neither a title nor a start time are dropped. A row with a blank
                    // title but a real start is kept and later given a placeholder title.
                    if (title.isBlank() && dtStart == 0L) continue
                    // A recurring event has no DTEND; its end is its start plus DURATION.
                    val duration = if (durationIdx >= 0) cursor.getString(durationIdx).orEmpty() else ""
                    // For example, a start of 1000000 with a null DTEND and DURATION "PT1H" gives
                    // an end of 4600000. An empty DURATION adds 0, so the end equals the start.
                    val dtEnd = if (endIdx >= 0 && !cursor.isNull(endIdx)) cursor.getLong(endIdx) else dtStart + durationMillis(duration)
                    // A null timezone value becomes an empty string here. The default zone is used
                    // only when the column itself is absent, and saveEvents later replaces a blank
                    // zone with the default.
                    out += TransferCalendarEvent(
                        calendarName = cal?.displayName ?: "Календарь",
                        title = title.ifBlank { "Событие" },
                        description = if (descIdx >= 0) cursor.getString(descIdx).orEmpty() else "",
                        location = if (locationIdx >= 0) cursor.getString(locationIdx).orEmpty() else "",
                        dtStart = dtStart,
                        dtEnd = if (dtEnd > 0) dtEnd else dtStart,
                        allDay = allDayIdx >= 0 && cursor.getInt(allDayIdx) == 1,
                        timezone = if (tzIdx >= 0) cursor.getString(tzIdx).orEmpty() else TimeZone.getDefault().id,
                        rrule = if (rruleIdx >= 0) cursor.getString(rruleIdx).orEmpty() else "",
                        accountType = cal?.accountType.orEmpty(),
                        accountName = cal?.accountName.orEmpty()
                    )
                }
            }
            out
        }

    suspend fun saveEvents(
        events: List<TransferCalendarEvent>,
        onProgress: (completed: Int, total: Int) -> Unit = { _, _ -> }
    ): Int = withContext(Dispatchers.IO) {
        var saved = 0
        // Caches the calendar chosen for each name and account combination, because every
        // resolveTargetCalendarId call reloads all calendars from the provider.
        val calendarCache = mutableMapOf<String, Long>()
        events.forEachIndexed { index, event ->
            try {
                // The key joins the three fields with "|", so events from "Work", "LOCAL" and "x"
                // share the key "Work|LOCAL|x" and resolve only once.
                val cacheKey = listOf(event.calendarName, event.accountType, event.accountName).joinToString("|")
                // If resolution throws, for example when ensureLocalCalendar cannot insert,
                // getOrPut stores nothing. The exception is caught below and the next event with
                // the same key tries again.
                val targetId = calendarCache.getOrPut(cacheKey) { resolveTargetCalendarId(event) }
                val values = ContentValues().apply {
                    put(CalendarContract.Events.CALENDAR_ID, targetId)
                    put(CalendarContract.Events.TITLE, event.title)
                    put(CalendarContract.Events.DESCRIPTION, event.description)
                    put(CalendarContract.Events.EVENT_LOCATION, event.location)
                    put(CalendarContract.Events.DTSTART, event.dtStart)
                    // An end that is not after the start becomes one hour after it. For example, a
                    // start of 1000 gives an end of 3601000. A recurring event takes its length as
                    // DURATION instead, as the provider requires.
                    val dtEnd = if (event.dtEnd > event.dtStart) event.dtEnd else event.dtStart + 3600_000L
                    if (event.rrule.isBlank()) put(CalendarContract.Events.DTEND, dtEnd)
                    else put(CalendarContract.Events.DURATION, "P${(dtEnd - event.dtStart) / 1000}S")
                    put(CalendarContract.Events.ALL_DAY, if (event.allDay) 1 else 0)
                    put(CalendarContract.Events.EVENT_TIMEZONE, event.timezone.ifBlank { TimeZone.getDefault().id })
                    if (event.rrule.isNotBlank()) {
                        put(CalendarContract.Events.RRULE, event.rrule)
                    }
                }
                // Only inserts that return a URI are counted. A null result or any exception
                // leaves this event unsaved, and the loop carries on with the next one.
                if (context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values) != null) {
                    saved++
                }
            } catch (_: Exception) {
            }
            // Reported for every event, saved or not, so the final call is always (events.size,
            // events.size).
            onProgress(index + 1, events.size)
        }
        saved
    }

    /**
     * Tries each rule in order and takes the first sorted calendar that matches. The rules are: a
     * writable calendar with the same name, case-insensitively, and a compatible account type
     * (where any source type containing "google" accepts any Google calendar); then the same name
     * with any account; then writable Google primary; any writable Google; any writable primary;
     * any writable calendar. If every rule fails, it uses a local calendar named after the source.
     */
    fun resolveTargetCalendarId(event: TransferCalendarEvent): Long {
        val calendars = loadCalendars()
        val sourceName = event.calendarName.ifBlank { "Календарь" }

        return calendars.firstOrNull { it.canWrite && it.displayName.equals(sourceName, true) && (event.accountType.isBlank() || it.accountType.equals(event.accountType, true) || (event.accountType.contains("google", true) && it.isGoogle)) }?.id
            ?: calendars.firstOrNull { it.canWrite && it.displayName.equals(sourceName, true) }?.id
            ?: calendars.firstOrNull { it.canWrite && it.isGoogle && it.isPrimary }?.id
            ?: calendars.firstOrNull { it.canWrite && it.isGoogle }?.id
            ?: calendars.firstOrNull { it.canWrite && it.isPrimary }?.id
            ?: calendars.firstOrNull { it.canWrite }?.id
            ?: ensureLocalCalendar(sourceName)
    }

    /**
     * Same ordered search as resolveTargetCalendarId, but it matches notes-like calendar names. It
     * skips non-Google writable calendars that lack such a name and goes straight to the local
     * NOTES_CALENDAR.
     */
    fun resolveNotesCalendarId(): Long {
        val calendars = loadCalendars()
        return calendars.firstOrNull { it.canWrite && it.displayName.isNotesLikeName() && it.isGoogle }?.id
            ?: calendars.firstOrNull { it.canWrite && it.displayName.isNotesLikeName() }?.id
            ?: calendars.firstOrNull { it.canWrite && it.isGoogle && it.isPrimary }?.id
            ?: calendars.firstOrNull { it.canWrite && it.isGoogle }?.id
            ?: ensureLocalCalendar(NOTES_CALENDAR)
    }

    fun ensureLocalCalendar(displayName: String): Long {
        // Returns the first calendar of that name in any account if one exists, so repeated calls
        // reuse one calendar instead of inserting duplicates.
        findCalendarId(displayName)?.let { return it }
        val values = ContentValues().apply {
            put(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
            put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            put(CalendarContract.Calendars.NAME, displayName)
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, displayName)
            put(CalendarContract.Calendars.CALENDAR_COLOR, 0x0B6E4F)
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
            put(CalendarContract.Calendars.OWNER_ACCOUNT, ACCOUNT_NAME)
            put(CalendarContract.Calendars.VISIBLE, 1)
            put(CalendarContract.Calendars.SYNC_EVENTS, 1)
        }
        // The provider lets only a sync adapter create calendars, so the URI carries
        // CALLER_IS_SYNCADAPTER together with the local account name and type.
        val uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            .build()
        // A null URI means the provider refused the insert. That failure becomes an exception
        // instead of an invalid id.
        val inserted = context.contentResolver.insert(uri, values)
            ?: throw IllegalStateException("Не удалось создать календарь «$displayName»")
        return ContentUris.parseId(inserted)
    }

    /**
     * Queries every calendar on each call, without a selection, so read-only and hidden calendars
     * are included as well.
     */
    fun loadCalendars(): List<CalendarInfo> {
        val out = mutableListOf<CalendarInfo>()
        context.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.ACCOUNT_TYPE,
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
                CalendarContract.Calendars.IS_PRIMARY
            ),
            null,
            null,
            null
        )?.use { cursor ->
            val idIdx = cursor.getColumnIndex(CalendarContract.Calendars._ID)
            val nameIdx = cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
            val accountIdx = cursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME)
            val accountTypeIdx = cursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_TYPE)
            val accessIdx = cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL)
            val primaryIdx = cursor.getColumnIndex(CalendarContract.Calendars.IS_PRIMARY)
            // If the provider has no _ID column, the loop ends after the first row and the list
            // stays empty.
            while (cursor.moveToNext() && idIdx >= 0) {
                out += CalendarInfo(
                    id = cursor.getLong(idIdx),
                    displayName = (if (nameIdx >= 0) cursor.getString(nameIdx) else null) ?: "Календарь",
                    accountName = if (accountIdx >= 0) cursor.getString(accountIdx).orEmpty() else "",
                    accountType = if (accountTypeIdx >= 0) cursor.getString(accountTypeIdx).orEmpty() else "",
                    accessLevel = if (accessIdx >= 0) cursor.getInt(accessIdx) else 0,
                    isPrimary = primaryIdx >= 0 && cursor.getInt(primaryIdx) == 1
                )
            }
        }
        // sortedWith is stable, so calendars that tie on all three keys keep the provider's order.
        // The first key is Google, then primary, then writable, which is why the fallback chains
        // find Google and primary calendars first.
        return out.sortedWith(compareByDescending<CalendarInfo> { it.isGoogle }.thenByDescending { it.isPrimary }.thenByDescending { it.canWrite })
    }

    /** Length of an RFC 5545 duration such as "P3600S", "PT1H30M" or "P1D", in milliseconds. */
    private fun durationMillis(value: String): Long =
        Regex("""(\d+)([WDHMS])""").findAll(value).sumOf { m ->
            m.groupValues[1].toLong() * when (m.groupValues[2]) {
                "W" -> DateUtils.WEEK_IN_MILLIS
                "D" -> DateUtils.DAY_IN_MILLIS
                "H" -> DateUtils.HOUR_IN_MILLIS
                "M" -> DateUtils.MINUTE_IN_MILLIS
                else -> DateUtils.SECOND_IN_MILLIS
            }
        }

    /**
     * Matches on name only, ignoring case, account and write access.
     */
    private fun findCalendarId(displayName: String): Long? =
        loadCalendars().firstOrNull { it.displayName.equals(displayName, true) }?.id

    /**
     * Lowercases the name first, so "Keep Notes" or "MEMOS" both match on a substring.
     */
    private fun String.isNotesLikeName(): Boolean {
        val value = lowercase()
        return value.contains("замет") || value.contains("note") || value.contains("memo") || value.contains("keep")
    }

    /**
     * ACCOUNT_NAME serves as both account and owner of every calendar created by
     * ensureLocalCalendar. NOTES_CALENDAR is the name of the local fallback calendar used for
     * notes.
     */
    companion object {
        const val ACCOUNT_NAME = "Wi-Fi Книга"
        const val NOTES_CALENDAR = "Заметки (перенос)"
    }
}
