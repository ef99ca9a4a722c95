// Stand-in for the device's calendar provider (authority com.android.calendar): calendars, events, reminders in an in-memory SQLite database.
package standin

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import org.robolectric.Robolectric

class CalendarProviderStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, name, account_name, account_type, calendar_displayName, visible, calendar_color, calendar_access_level, sync_events, calendar_timezone, ownerAccount, canOrganizerRespond)")
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id, title, description, eventLocation, dtstart, dtend, hasAlarm, eventTimezone)")
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id, minutes, method)")
        return true
    }

    // content://com.android.calendar/<table>[/<id>]: an id narrows the caller's selection to that row.
    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> {
        val id = uri.pathSegments.getOrNull(1) ?: return selection to args
        return (if (selection == null) "_id = ?" else "_id = ? AND ($selection)") to arrayOf(id) + args.orEmpty()
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
        where(uri, selection, selectionArgs).let { db.query(uri.pathSegments[0], projection, it.first, it.second, null, null, sortOrder) }

    override fun insert(uri: Uri, values: ContentValues?) =
        ContentUris.withAppendedId(uri, db.insertOrThrow(uri.pathSegments[0], null, values))

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) =
        where(uri, selection, selectionArgs).let { db.delete(uri.pathSegments[0], it.first, it.second) }

    /**
     * Every update throws here, while the Android calendar provider applies updates to the
     * matching rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = throw UnsupportedOperationException()

    /**
     * No MIME type is given for any URI here, unlike the calendar provider, which names one for
     * its event and reminder URIs.
     */
    override fun getType(uri: Uri): String? = null

    companion object {
        fun register() = Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, "com.android.calendar")
    }
}
