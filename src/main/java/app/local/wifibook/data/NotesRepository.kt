/*
 * Gathers notes from many places on the device, merges them into one deduplicated list, and writes
 * imported notes back out. loadNotesWithReport runs eight loaders in a fixed order: contact notes,
 * note-like calendars, a list of vendor note-provider URIs, providers of installed note-like
 * packages, storage folders, MediaStore text files, this app's export folder and a private JSON
 * backup. The merge is keyed on title and body, so an earlier source wins. saveNotes writes each
 * note as a calendar event and as a text file, then rewrites the JSON backup.
 * loadFromExportedFiles and loadLocalBackup read back what saveNotes writes, so a later load finds
 * notes imported earlier.
 */
package app.local.wifibook.data

import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.CalendarContract
import android.provider.MediaStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

class NotesRepository(private val context: Context) {
    suspend fun loadNotes(contacts: List<TransferContact>): List<TransferNote> =
        loadNotesWithReport(contacts).notes

    /**
     * Result of a load pass. sourcesTried counts loader calls, and sourcesHit counts the loaders
     * that returned at least one note, even if every one of those notes was a duplicate.
     */
    data class LoadReport(
        val notes: List<TransferNote>,
        val sourcesTried: Int,
        val sourcesHit: Int,
        val hint: String,
    )

    /**
     * All work runs on the IO dispatcher, since the loaders do blocking provider queries and file
     * reads.
     */
    suspend fun loadNotesWithReport(contacts: List<TransferContact>): LoadReport = withContext(Dispatchers.IO) {
        /**
         * Insertion-ordered map from dedup key to note, so the output keeps the order of first
         * discovery.
         */
        val merged = LinkedHashMap<String, TransferNote>()
        var tried = 0
        var hit = 0
        fun addAll(list: List<TransferNote>, label: String) {
            // Counted before the empty check, so tried ends up as 8 for the eight calls below.
            tried++
            if (list.isNotEmpty()) hit++
            list.forEach { n ->
                val key = "${n.title.trim()}|${n.body.trim()}".lowercase()
                // A note with blank title and body produces exactly "|", so it is dropped here;
                // the isBlank check alone never fires because the key always contains the
                // separator.
                if (key.isBlank() || key == "|") return@forEach
                // The first note with a given key wins, and a blank source is filled with the
                // loader label. For example, "Shop|Milk" from a contact shadows the same text
                // found later in storage.
                if (!merged.containsKey(key)) merged[key] = n.copy(source = n.source.ifBlank { label })
            }
        }
        /**
         * Only contacts with a non-blank note field become notes, titled with a fixed prefix plus
         * the display name.
         */
        addAll(contacts.filter { it.note.isNotBlank() }.map { TransferNote("Заметка: ${it.displayName}", it.note, source = "contact") }, "contact")
        addAll(loadFromNoteCalendars(), "calendar")
        addAll(loadFromKnownProviders(), "oem-known")
        addAll(loadFromInstalledNoteProviders(), "oem-discovered")
        addAll(loadFromStorageFolders(), "storage-folders")
        addAll(loadFromMediaStoreText(), "mediastore")
        addAll(loadFromExportedFiles(), "export-dir")
        addAll(loadLocalBackup(), "local-backup")
        val out = merged.values.toList()
        /**
         * The hint is a user-facing message: either advice on granting access and exporting, or
         * the count of merged notes.
         */
        val hint = if (out.isEmpty()) {
            "Заметки не найдены. На старых телефонах они часто закрыты для других приложений. " +
                "Разрешите доступ к памяти/файлам и повторите. " +
                "Либо откройте приложение заметок → поделитесь/экспортируйте в файлы."
        } else {
            "Найдено заметок: ${out.size}"
        }
        LoadReport(out, tried, hit, hint)
    }

    /**
     * Returns how many notes were stored in at least one place. onProgress receives (done, total)
     * after every note, whether it succeeded or not.
     */
    suspend fun saveNotes(notes: List<TransferNote>, onProgress: (Int, Int) -> Unit = { _, _ -> }): Int = withContext(Dispatchers.IO) {
        if (notes.isEmpty()) return@withContext 0
        var saved = 0
        // Resolved once, before the loop, and reused as the target calendar for every event.
        val calendarId = CalendarRepository(context).resolveNotesCalendarId()
        var done = 0
        // Starts from the existing backup so earlier imports are kept when the backup is
        // rewritten.
        val allToKeep = loadLocalBackup().toMutableList()
        notes.forEach { note ->
            var ok = try {
                // A missing timestamp (0 or negative) becomes "now", so the event start is always
                // a real time.
                val createdAt = if (note.createdAt > 0L) note.createdAt else System.currentTimeMillis()
                val values = ContentValues().apply {
                    put(CalendarContract.Events.CALENDAR_ID, calendarId)
                    put(CalendarContract.Events.TITLE, note.title.ifBlank { "Заметка" })
                    put(CalendarContract.Events.DESCRIPTION, note.body)
                    put(CalendarContract.Events.DTSTART, createdAt)
                    // Each event lasts one hour (3,600,000 ms) from its start.
                    put(CalendarContract.Events.DTEND, createdAt + 3_600_000L)
                    put(CalendarContract.Events.ALL_DAY, 0)
                    put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
                }
                val uri = context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
                uri != null
            } catch (_: Exception) {
                false
            }
            // File export runs even when the calendar insert failed, and its success alone is
            // enough to count the note as saved.
            try { exportNoteFiles(note); ok = true } catch (_: Exception) {}
            if (ok) {
                saved++
                allToKeep += note.copy(source = note.source.ifBlank { "import" })
            }
            done++
            onProgress(done, notes.size)
        }
        // distinctBy keeps the first occurrence, so existing backup entries win over newly
        // appended ones with the same case-insensitive title and body.
        saveLocalBackup(allToKeep.distinctBy { "${it.title}|${it.body}".lowercase() })
        saved
    }

    /**
     * Writes "title, blank line, body" as UTF-8 into the export folder. Returns quietly if there
     * is no folder, and lets write errors propagate to saveNotes.
     */
    private fun exportNoteFiles(note: TransferNote) {
        val dir = notesExportDir() ?: return
        if (!dir.exists()) dir.mkdirs()
        // Replaces characters that are invalid in file names and cuts the title to 40 characters.
        // For example, "a/b:c" becomes "a_b_c", and an empty result becomes "note".
        val safeTitle = note.title.replace(Regex("[\\\\/:*?\"<>|]"), "_").take(40).ifBlank { "note" }
        // Uses the note's own createdAt with millisecond precision to keep names distinct. A
        // createdAt of 0 formats as the epoch in the device time zone, unlike the calendar event,
        // which uses the current time.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date(note.createdAt))
        val file = File(dir, "${safeTitle}_$stamp.txt")
        file.writeText("${note.title}\n\n${note.body}", Charsets.UTF_8)
    }

    /**
     * Public Documents subfolder; the app-specific folder is used only when the public lookup
     * throws. It can return null, because getExternalFilesDir may return null.
     */
    private fun notesExportDir(): File? = try {
        val base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        File(base, "ПереносДанных/Заметки")
    } catch (_: Exception) {
        context.getExternalFilesDir("notes")
    }

    /**
     * Reads back the files written by exportNoteFiles, tagging them "export-dir".
     */
    private fun loadFromExportedFiles(): List<TransferNote> {
        val dir = notesExportDir() ?: return emptyList()
        if (!dir.exists()) return emptyList()
        return readTextNotesFromDir(dir, "export-dir")
    }

    /**
     * Scans a few storage roots for folders that look like note folders and parses the text files
     * in them.
     */
    private fun loadFromStorageFolders(): List<TransferNote> {
        val roots = mutableListOf<File>()
        try { Environment.getExternalStorageDirectory()?.let { roots.add(it) } } catch (_: Exception) {}
        try {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)?.let { roots.add(it) }
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)?.let { roots.add(it) }
        } catch (_: Exception) {}
        // Adds the directory two levels above this app's external files directory as one more
        // root.
        context.getExternalFilesDir(null)?.parentFile?.parentFile?.let { roots.add(it) }

        val targetNames = listOf(
            "Notes", "notes", "Note", "Memo", "memo", "MEMO", "Заметки", "заметки",
            "Samsung/Memo", "Samsung/Notes", "MIUI/notes", "ColorOS/Notes", "Huawei/Notes",
            "Documents/Notes", "Download/Notes", "Documents/Заметки",
        )
        val collected = mutableListOf<TransferNote>()
        // Roots are deduplicated by absolute path. The same folder can still be read twice, once
        // by a fixed name and once by the keyword scan below; the merge step drops those repeats.
        roots.distinctBy { it.absolutePath }.forEach { root ->
            if (!root.exists()) return@forEach
            for (name in targetNames) {
                val dir = File(root, name)
                if (!dir.isDirectory) continue
                collected.addAll(readTextNotesFromDir(dir, "storage:$name"))
            }
            // Up to 20 top-level directories per root whose lowercased name contains one of the
            // keywords.
            root.listFiles()?.filter { it.isDirectory && (it.name.lowercase().contains("note") || it.name.lowercase().contains("memo") || it.name.lowercase().contains("замет")) }
                ?.take(20)
                ?.forEach { collected.addAll(readTextNotesFromDir(it, "storage:${it.name}")) }
        }
        return collected
    }

    /**
     * Turns text-like files under dir, up to three levels deep and at most 500 files, into notes.
     * Unreadable files are skipped silently.
     */
    private fun readTextNotesFromDir(dir: File, sourceTag: String): List<TransferNote> {
        if (!dir.exists() || !dir.isDirectory) return emptyList()
        return dir.walkTopDown().maxDepth(3).filter { it.isFile }
            .filter { f ->
                val ext = f.extension.lowercase()
                // A file qualifies by extension or by "note"/"memo" in its name, so a file such as
                // "mynote.bin" is read too.
                ext in setOf("txt", "html", "htm", "md", "memo", "snote", "xml", "json") ||
                    f.name.lowercase().contains("note") || f.name.lowercase().contains("memo")
            }
            .take(500)
            .mapNotNull { f ->
                try {
                    val text = f.readText(Charsets.UTF_8)
                    // Blank files and files over 500,000 characters are skipped.
                    if (text.isBlank() || text.length > 500_000) null else {
                        // The title is the first line, or the file name if that line is blank, cut
                        // to 120 characters.
                        val title = text.lineSequence().firstOrNull()?.trim().orEmpty().ifBlank { f.nameWithoutExtension }.take(120)
                        // The body is everything after the first newline. For "Shop\nmilk" the
                        // title is "Shop" and the body is "milk"; a single-line "milk" gives
                        // "milk" for both, because substringAfter returns the whole text when
                        // there is no newline.
                        val body = (text.substringAfter('\n', text).trim()).ifBlank { text.trim() }
                        TransferNote(title.ifBlank { "Заметка" }, body, f.lastModified(), sourceTag)
                    }
                } catch (_: Exception) { null }
            }
            .toList()
    }

    /**
     * Queries the external MediaStore for text files or names with note/memo, newest first. It
     * then reads each file directly from its filesystem path; any failure in the query yields
     * whatever was collected so far.
     */
    private fun loadFromMediaStoreText(): List<TransferNote> {
        val result = mutableListOf<TransferNote>()
        try {
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Files.getContentUri("external")
            else MediaStore.Files.getContentUri("external")
            val projection = arrayOf(
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DATA,
            )
            val selection = "(" + MediaStore.MediaColumns.MIME_TYPE + "=? OR " + MediaStore.MediaColumns.MIME_TYPE + "=? OR " +
                MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ? OR " + MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?)"
            val args = arrayOf("text/plain", "text/html", "%note%", "%memo%")
            val cursor = context.contentResolver.query(uri, projection, selection, args, MediaStore.MediaColumns.DATE_MODIFIED + " DESC")
            cursor?.use { c ->
                val nameIdx = c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                val dateIdx = c.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED)
                val dataIdx = c.getColumnIndex(MediaStore.MediaColumns.DATA)
                var count = 0
                // The cap of 200 counts only notes actually added, not the rows skipped.
                while (c.moveToNext() && count < 200) {
                    val path = if (dataIdx >= 0) c.getString(dataIdx) else null
                    if (path.isNullOrBlank()) continue
                    val lower = path.lowercase(Locale.ROOT)
                    // A second filter on the full path, so plain text files outside note-like
                    // folders or names are ignored.
                    if (!(lower.contains("note") || lower.contains("memo") || lower.contains("замет"))) continue
                    val file = File(path)
                    if (!file.isFile || !file.canRead()) continue
                    val text = try { file.readText(Charsets.UTF_8) } catch (_: Exception) { continue }
                    if (text.isBlank() || text.length > 500_000) continue
                    try {
                        val name = if (nameIdx >= 0) c.getString(nameIdx).orEmpty() else file.name
                        val firstLine = text.lineSequence().firstOrNull()?.trim().orEmpty().ifBlank { name }.take(120)
                        val body = text.substringAfter('\n', text).trim().ifBlank { text }
                        // DATE_MODIFIED is in seconds and is converted to milliseconds; the file's
                        // lastModified is used only when the column is missing.
                        val date = if (dateIdx >= 0) c.getLong(dateIdx) * 1000 else file.lastModified()
                        result.add(TransferNote(firstLine.ifBlank { "Заметка" }, body, date, "mediastore"))
                        count++
                    } catch (_: Exception) {}
                }
            }
        } catch (_: Exception) {}
        return result
    }

    /**
     * Reads non-deleted events from calendars whose display name contains a note keyword.
     * Filtering by calendar id happens in memory over all events.
     */
    private fun loadFromNoteCalendars(): List<TransferNote> {
        val result = mutableListOf<TransferNote>()
        val calendars = CalendarRepository(context).loadCalendars()
        val noteCalendarIds = calendars.filter { it.displayName.lowercase().let { n -> n.contains("замет") || n.contains("note") || n.contains("memo") || n.contains("keep") } }
            .map { it.id }.toSet()
        if (noteCalendarIds.isEmpty()) return result
        context.contentResolver.query(
            CalendarContract.Events.CONTENT_URI,
            arrayOf(CalendarContract.Events.CALENDAR_ID, CalendarContract.Events.TITLE, CalendarContract.Events.DESCRIPTION, CalendarContract.Events.DTSTART, CalendarContract.Events.DELETED),
            "${CalendarContract.Events.DELETED}=0",
            null,
            null,
        )?.use { c ->
            val calIdx = c.getColumnIndex(CalendarContract.Events.CALENDAR_ID)
            val titleIdx = c.getColumnIndex(CalendarContract.Events.TITLE)
            val descIdx = c.getColumnIndex(CalendarContract.Events.DESCRIPTION)
            val startIdx = c.getColumnIndex(CalendarContract.Events.DTSTART)
            while (c.moveToNext()) {
                val calId = if (calIdx >= 0) c.getLong(calIdx) else -1L
                if (calId !in noteCalendarIds) continue
                // When the title column is absent, a placeholder title is used. When it is present
                // but null, the title is empty, and it falls back to the placeholder only at the
                // add below.
                val title = if (titleIdx >= 0) c.getString(titleIdx).orEmpty() else "Заметка"
                val desc = if (descIdx >= 0) c.getString(descIdx).orEmpty() else ""
                if (title.isBlank() && desc.isBlank()) continue
                result.add(TransferNote(title.ifBlank { "Заметка" }, desc, if (startIdx >= 0) c.getLong(startIdx) else System.currentTimeMillis(), source = "calendar-notes"))
            }
        }
        return result
    }

    /**
     * Probes a fixed list of vendor note-provider URIs; each one that fails or is unavailable
     * contributes nothing.
     */
    private fun loadFromKnownProviders(): List<TransferNote> {
        val uris = listOf(
            "content://com.sec.android.app.memo/memo",
            "content://com.sec.android.app.memo/memos",
            "content://com.samsung.android.app.memo/memo",
            "content://com.samsung.android.memo/memo",
            "content://com.samsung.android.providers.context/memo",
            "content://com.samsung.android.app.notes/notepad",
            "content://com.samsung.android.app.notes/document",
            "content://com.samsung.android.app.notes/note",
            "content://com.samsung.android.snote/note",
            "content://com.samsung.android.providers.notes/notes",
            "content://notes/note",
            "content://com.miui.notes/note",
            "content://com.miui.notes.note/note",
            "content://com.miui.notes/notes",
            "content://com.coloros.note/note",
            "content://com.coloros.notes/note",
            "content://com.nearme.note/note",
            "content://com.huawei.notes/notes",
            "content://com.huawei.android.notes/notes",
            "content://com.hihonor.notes/notes",
            "content://com.android.notes/notes",
            "content://com.android.notes/note",
            "content://org.mightyfrog.android.simplenotes/notes",
            "content://com.google.android.keep.provider/notes",
            "content://com.google.android.keep/notes",
        )
        return queryNoteUris(uris, sourcePrefix = "known")
    }

    /**
     * Finds installed packages whose name contains a note keyword and probes nine common paths
     * under each provider authority they declare.
     */
    private fun loadFromInstalledNoteProviders(): List<TransferNote> {
        val result = mutableListOf<TransferNote>()
        val pm = context.packageManager
        // If the package list cannot be read, no packages are probed.
        val packages = runCatching { pm.getInstalledPackages(PackageManager.GET_PROVIDERS) }.getOrDefault(emptyList())
        for (pkg in packages) {
            val name = pkg.packageName.lowercase(Locale.ROOT)
            if (!(name.contains("note") || name.contains("memo") || name.contains("keep") || name.contains("snote") || name.contains("notepad"))) continue
            val providers = pkg.providers ?: continue
            for (p in providers) {
                val auth = p.authority ?: continue
                if (auth.isBlank()) continue
                val uris = listOf(
                    "content://$auth",
                    "content://$auth/note",
                    "content://$auth/notes",
                    "content://$auth/memo",
                    "content://$auth/memos",
                    "content://$auth/document",
                    "content://$auth/notepad",
                    "content://$auth/item",
                    "content://$auth/items",
                )
                result.addAll(queryNoteUris(uris, "pkg:${pkg.packageName}"))
            }
        }
        return result
    }

    /**
     * Queries each URI for all columns. Errors and empty cursors are ignored per URI, and the
     * source tag records the exact URI that produced each note.
     */
    private fun queryNoteUris(uris: List<String>, sourcePrefix: String): List<TransferNote> {
        val result = mutableListOf<TransferNote>()
        for (uriStr in uris) {
            try {
                val uri = Uri.parse(uriStr)
                context.contentResolver.query(uri, null, null, null, null)?.use { c ->
                    if (c.count <= 0) return@use
                    result.addAll(cursorToNotes(c, "$sourcePrefix:$uriStr"))
                }
            } catch (_: Exception) {}
        }
        return result
    }

    /**
     * Maps an unknown provider schema to notes by guessing the title, body and time columns from
     * name aliases.
     */
    private fun cursorToNotes(cursor: Cursor, source: String): List<TransferNote> {
        // Maps lowercased column names to their real names. If two names differ only by case, the
        // later one wins.
        val names = cursor.columnNames?.associateBy { it.lowercase(Locale.ROOT) }.orEmpty()
        val titleIdx = findCol(names, cursor, "title", "name", "subject", "text_title", "memoTitle", "notetitle", "headline")
        val bodyIdx = findCol(names, cursor, "body", "content", "text", "snippet", "description", "text_body", "memoText", "memotext", "note", "note_text", "notetext", "html", "data", "message")
        val timeIdx = findCol(names, cursor, "created", "created_at", "createDate", "createdate", "date", "modified", "lastModified", "timestamp", "time", "update_time", "createtime")
        // Columns usable for the fallback below: those whose name does not contain id, color,
        // folder, account, uri or path.
        val otherIdxs = cursor.columnNames?.indices?.filter { i -> val n = cursor.columnNames[i].lowercase(); !(n.contains("id") || n.contains("color") || n.contains("folder") || n.contains("account") || n.contains("uri") || n.contains("path")) }.orEmpty()
        val notes = mutableListOf<TransferNote>()
        while (cursor.moveToNext()) {
            var title = stringAt(cursor, titleIdx)
            var body = stringAt(cursor, bodyIdx)
            if (body.isBlank() && title.isBlank()) {
                // Берём несколько непустых текстовых колонок, чтобы не терять заметки,
                // где текст оказался не там, где мы ожидали.
                val texts = otherIdxs.mapNotNull { idx -> stringAt(cursor, idx).takeIf { it.isNotBlank() && it.length >= 2 } }
                if (texts.isEmpty()) continue
                title = texts.first().take(80)
                // The first value becomes the title; the rest are joined as the body, or the first
                // value is reused when it is the only one.
                body = texts.drop(1).joinToString("\n").ifBlank { texts.first() }
            }
            if (title.isBlank() && body.isBlank()) continue
            if (title.isBlank()) title = body.lineSequence().firstOrNull()?.take(60) ?: "Заметка"
            if (body.isBlank()) body = title
            val time = if (timeIdx >= 0) {
                // A 13-digit value is taken as milliseconds and a 10-digit value as seconds
                // (1700000000 becomes 1700000000000). Anything else, or a read error, becomes the
                // current time.
                runCatching { cursor.getLong(timeIdx).let { if (it in 1_000_000_000_000..9_999_999_999_999) it else if (it in 1_000_000_000..9_999_999_999) it * 1000 else System.currentTimeMillis() } }.getOrDefault(System.currentTimeMillis())
            } else System.currentTimeMillis()
            notes.add(TransferNote(title.take(200).ifBlank { "Заметка" }, body, time, source))
        }
        return notes
    }

    /**
     * Exact alias matches are checked first, in alias order. After that, the first column in
     * column order whose lowercased name contains any alias is chosen; -1 means none.
     */
    private fun findCol(names: Map<String, String>, cursor: Cursor, vararg aliases: String): Int {
        for (a in aliases) {
            names[a.lowercase(Locale.ROOT)]?.let { cursor.getColumnIndex(it).takeIf { idx -> idx >= 0 }?.let { return it } }
        }
        // частичное совпадение имени столбца
        for ((lower, actual) in names) {
            if (aliases.any { lower.contains(it.lowercase(Locale.ROOT)) }) return cursor.getColumnIndex(actual).takeIf { it >= 0 } ?: continue
        }
        return -1
    }

    /**
     * Numeric and null cells give "", blobs are decoded as UTF-8 and capped at 200,000 characters,
     * and any read error also gives "".
     */
    private fun stringAt(cursor: Cursor, idx: Int): String {
        if (idx < 0) return ""
        return runCatching {
            when (cursor.getType(idx)) {
                Cursor.FIELD_TYPE_NULL, Cursor.FIELD_TYPE_INTEGER, Cursor.FIELD_TYPE_FLOAT -> ""
                Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(idx)?.toString(Charsets.UTF_8)?.trim()?.take(200_000).orEmpty()
                else -> cursor.getString(idx)?.trim().orEmpty()
            }
        }.getOrDefault("")
    }

    /**
     * Any missing key or JSON error returns an empty list instead of throwing.
     */
    private fun loadLocalBackup(): List<TransferNote> {
        return runCatching {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val raw = prefs.getString(KEY, null) ?: return emptyList()
            val arr = JSONArray(raw)
            (0 until arr.length()).map { TransferNote.fromJson(arr.getJSONObject(it)) }
        }.getOrDefault(emptyList())
    }

    private fun saveLocalBackup(notes: List<TransferNote>) {
        val arr = JSONArray()
        // Keeps only the last 5000 entries, which are the ones appended most recently by
        // saveNotes. apply writes asynchronously.
        notes.takeLast(5000).forEach { arr.put(it.toJson()) }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, arr.toString()).apply()
    }

    companion object {
        private const val KEY = "notes_json"
        private const val PREFS = "imported_notes"
    }
}
