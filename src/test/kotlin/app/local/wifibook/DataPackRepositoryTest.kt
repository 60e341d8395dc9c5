package app.local.wifibook

import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.CalendarContract
import android.provider.ContactsContract
import app.local.wifibook.data.CalendarRepository
import app.local.wifibook.data.ContactRepository
import app.local.wifibook.data.DataPackRepository
import app.local.wifibook.data.ImportResult
import app.local.wifibook.data.SmsRepository
import app.local.wifibook.data.TransferNote
import app.local.wifibook.data.TransferPayload
import app.local.wifibook.data.TransferSms
import app.local.wifibook.stubs.SqliteStubProvider
import app.local.wifibook.stubs.registerStubProviders
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataPackRepositoryTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = registerStubProviders()

    @Test
    fun payloadSurvivesTheJsonRoundTrip() {
        assertEquals(samplePayload, TransferPayload.fromJsonBytes(samplePayload.toJsonBytes()))
    }

    @Test
    fun importAllWritesEveryKindAndReportsTheCounts() = runBlocking {
        assertEquals(ImportResult(2, 2, 2, 1, emptyList()), DataPackRepository(context).importAll(samplePayload))
        assertEquals(samplePayload.contacts, ContactRepository(context).loadContacts())
        assertEquals(samplePayload.sms.map { it.copy(threadHint = "") }, SmsRepository(context).loadSms())
        val events = CalendarRepository(context).loadEvents()
        assertEquals(listOf("Встреча", "Покупки", "Отпуск"), events.map { it.title })
        assertEquals(listOf("Работа", "Заметки (перенос)", "Работа"), events.map { it.calendarName })
        assertEquals("FREQ=WEEKLY", events[0].rrule)
        assertEquals(samplePayload.events[0].dtEnd, events[0].dtEnd)
        // As on Android, a recurring event keeps its length in DURATION and has no DTEND.
        val stored = context.contentResolver.query(CalendarContract.Events.CONTENT_URI,
            arrayOf(CalendarContract.Events.DTEND, CalendarContract.Events.DURATION), "rrule IS NOT NULL", null, null)!!
        stored.use { it.moveToFirst(); assertEquals(listOf(null, "P3600S"), listOf(it.getString(0), it.getString(1))) }
    }

    @Test
    fun collectAllGathersEveryKindAndMakesNotesOfContactNotes() = runBlocking {
        DataPackRepository(context).importAll(samplePayload.copy(notes = emptyList()))
        val result = DataPackRepository(context).collectAll()
        val payload = result.payload
        assertEquals(listOf(2, 2, 2), listOf(payload.contacts.size, payload.sms.size, payload.events.size))
        assertEquals(listOf(TransferNote("Заметка: Анна Петрова", "День рождения 5 мая", source = "contact")), payload.notes)
        assertEquals("Найдено заметок: 1", result.notesHint)
    }

    class RefusingProvider : SqliteStubProvider(emptyList()) {
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
            throw SecurityException("no permission")

        override fun insert(uri: Uri, values: ContentValues?): Uri = throw SecurityException("not the default SMS app")
    }

    @Test
    fun collectAllNamesTheKindsItCouldNotRead() = runBlocking {
        listOf(ContactsContract.AUTHORITY, "sms", CalendarContract.AUTHORITY)
            .forEach { Robolectric.setupContentProvider(RefusingProvider::class.java, it) }
        val result = DataPackRepository(context).collectAll()
        assertEquals(listOf("Не удалось прочитать контакты", "Не удалось прочитать SMS", "Не удалось прочитать календарь"),
            result.notesHint.lines().take(3))
    }

    @Test
    fun refusedSmsLeaveACopyAndTheOtherKindsAreStillWritten() = runBlocking {
        Robolectric.setupContentProvider(RefusingProvider::class.java, "sms")
        val result = DataPackRepository(context).importAll(samplePayload)
        assertEquals(listOf(2, 0, 2, 1), listOf(result.contactsSaved, result.smsSaved, result.eventsSaved, result.notesSaved))
        assertEquals(listOf("SMS: система запретила запись. Копия может быть в Документы/ПереносДанных/SMS"), result.errors)
        val copy = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "ПереносДанных/SMS")
            .listFiles()!!.single().readText()
        val saved = JSONArray(copy).let { arr -> (0 until arr.length()).map { TransferSms.fromJson(arr.getJSONObject(it)) } }
        assertEquals(samplePayload.sms, saved)
    }
}
