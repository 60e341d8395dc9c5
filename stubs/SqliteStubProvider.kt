package app.local.wifibook.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract
import android.provider.ContactsContract
import org.robolectric.Robolectric

/**
 * Stand-in base for the system's Contacts, SMS and Calendar providers, which Robolectric lacks:
 * an in-memory SQLite database whose tables are named by the URI's first path segment. It serves
 * the plain queries and inserts that the app's repositories make, nothing else.
 */
abstract class SqliteStubProvider(private val schema: List<String>) : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        schema.forEach(db::execSQL)
        return true
    }

    open fun table(uri: Uri): String = uri.pathSegments.first()

    open fun queryTable(uri: Uri): String = table(uri)

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        db.query(queryTable(uri), projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val id = db.insert(table(uri), null, values)
        return if (id < 0) null else ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id)
    }

    override fun getType(uri: Uri): String? = null
    /**
     * Unlike the real providers, update and delete change nothing and report 0 rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}

/** Registers the three stand-ins under the system providers' authorities. */
fun registerStubProviders() {
    Robolectric.setupContentProvider(ContactsStubProvider::class.java, ContactsContract.AUTHORITY)
    Robolectric.setupContentProvider(SmsStubProvider::class.java, "sms")
    Robolectric.setupContentProvider(CalendarStubProvider::class.java, CalendarContract.AUTHORITY)
}
