package app.local.wifibook.stubs

/**
 * Stand-in for Android's Calendar provider (com.android.calendar): calendars, including those a
 * sync adapter creates, and their events.
 */
class CalendarStubProvider : SqliteStubProvider(
    listOf(
        "CREATE TABLE calendars (_id INTEGER PRIMARY KEY, name TEXT, calendar_displayName TEXT, account_name TEXT, " +
            "account_type TEXT, calendar_color INTEGER, calendar_access_level INTEGER, ownerAccount TEXT, visible INTEGER, " +
            "sync_events INTEGER, isPrimary INTEGER DEFAULT 0)",
        "CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT, eventLocation TEXT, " +
            "dtstart INTEGER, dtend INTEGER, allDay INTEGER, eventTimezone TEXT, duration TEXT, rrule TEXT, deleted INTEGER DEFAULT 0)",
    )
)
