/*
 * Gathers contacts, SMS, calendar events and notes into one TransferPayload, and writes a received
 * payload back, both on the IO dispatcher. Each kind runs in its own try block, so a failure
 * records a message and leaves that kind empty or zero while later kinds still run. Status
 * callbacks announce each step, and importAll also reports a running item count.
 */
package app.local.wifibook.data

import android.content.Context
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DataPackRepository(
    private val context: Context
) {
    suspend fun collectAll(onStatus: (String) -> Unit = {}): CollectResult = withContext(Dispatchers.IO) {
        // A kind that cannot be read is sent empty and named in the hint that the send screen shows.
        val errors = mutableListOf<String>()
        onStatus("Читаем контакты…")
        // Only SecurityException is caught here, so any other failure while reading contacts
        // leaves collectAll with that exception.
        val contacts = try {
            ContactRepository(context).loadContacts()
        } catch (_: SecurityException) {
            errors.add("Не удалось прочитать контакты")
            emptyList()
        }

        onStatus("Читаем SMS…")
        val sms = try {
            SmsRepository(context).loadSms()
        } catch (_: Exception) {
            errors.add("Не удалось прочитать SMS")
            emptyList()
        }

        onStatus("Читаем календарь…")
        val events = try {
            CalendarRepository(context).loadEvents()
        } catch (_: Exception) {
            errors.add("Не удалось прочитать календарь")
            emptyList()
        }

        onStatus("Читаем заметки (память и приложения)…")
        // Notes take the contacts already read, so this step must stay after the contacts step; a
        // failure here goes into the report hint, not into errors.
        val notesReport = try {
            NotesRepository(context).loadNotesWithReport(contacts)
        } catch (_: Exception) {
            NotesRepository.LoadReport(emptyList(), 0, 0, "Не удалось прочитать заметки")
        }

        onStatus(notesReport.hint)

        // notesHint puts the error lines first and the notes hint last, one per line; if only SMS
        // failed, it holds two lines.
        CollectResult(
            payload = TransferPayload(
                Build.MODEL ?: "Android",
                "",
                contacts,
                sms,
                events,
                notesReport.notes
            ),
            notesHint = (errors + notesReport.hint).joinToString("\n")
        )
    }

    suspend fun importAll(
        payload: TransferPayload,
        onStatus: (String) -> Unit = {},
        onProgress: (Int, Int) -> Unit = { _, _ -> }
    ): ImportResult = withContext(Dispatchers.IO) {
        val errors = mutableListOf<String>()
        // A payload with no items gives total 1, not 0.
        val total = payload.totalItems.coerceAtLeast(1)
        var done = 0
        // done counts across all kinds; with 3 contacts and 2 SMS and totalItems 5, progress runs
        // 1/5 through 5/5.
        fun bump() {
            done++
            onProgress(done, total)
        }

        onStatus("Сохраняем контакты…")
        val contactsSaved = try {
            ContactRepository(context).saveContacts(payload.contacts) { _, _ -> bump() }
        } catch (e: Exception) {
            errors.add("Контакты: ${e.message ?: "ошибка"}")
            0
        }

        onStatus("Сохраняем SMS…")
        val smsSaved = try {
            // An empty SMS list skips saveSms entirely, while the other kinds are passed on even
            // when empty.
            if (payload.sms.isEmpty()) {
                0
            } else {
                SmsRepository(context).saveSms(payload.sms) { _, _ -> bump() }
            }
        } catch (_: SecurityException) {
            errors.add("SMS: система запретила запись. Копия может быть в Документы/ПереносДанных/SMS")
            0
        } catch (e: Exception) {
            errors.add("SMS: ${e.message ?: "ошибка"}")
            0
        }

        onStatus("Сохраняем календарь…")
        val eventsSaved = try {
            CalendarRepository(context).saveEvents(payload.events) { _, _ -> bump() }
        } catch (e: Exception) {
            errors.add("Календарь: ${e.message ?: "ошибка"}")
            0
        }

        onStatus("Сохраняем заметки…")
        val notesSaved = try {
            NotesRepository(context).saveNotes(payload.notes) { _, _ -> bump() }
        } catch (e: Exception) {
            errors.add("Заметки: ${e.message ?: "ошибка"}")
            0
        }

        // A failed kind reports 0 saved and adds one line to errors.
        ImportResult(
            contactsSaved = contactsSaved,
            smsSaved = smsSaved,
            eventsSaved = eventsSaved,
            notesSaved = notesSaved,
            errors = errors
        )
    }
}
