/*
 * Keeps one local calendar for the app in the Android Calendar Provider and writes events and
 * reminders into it. Callers check calendar permissions with checkPermission and then get the
 * calendar id from checkAndAddAccount. That method finds the calendar by account name, type and
 * owner, and creates it when it is absent. The id is then passed to addEvent for each event.
 * removeAllEvents deletes every calendar matching the same query, so the next checkAndAddAccount
 * creates a fresh calendar with a new id.
 */
package com.lorrito.xiaoyadroid.helpers

import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import com.lorrito.xiaoyadroid.exceptions.AddCalendarEventException
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CalendarEventHelper {

    private const val CAL_NAME = "北师小鸦 2"
    private const val CAL_DISPLAY_NAME = "北师小鸦 2"
    private const val CAL_ACCOUNT_NAME = "北师小鸦 2"
    private const val CAL_ACCOUNT_TYPE = "LOCAL"

    private val CAL_URL = CalendarContract.Calendars.CONTENT_URI
    private val CAL_EVENT_URL = CalendarContract.Events.CONTENT_URI
    private val CAL_REMINDER_URL = CalendarContract.Reminders.CONTENT_URI

    /**
     * Columns are read by name through getColumnIndex, so the numbered order is not relied on.
     */
    private val EVENT_PROJECTION = arrayOf(
        CalendarContract.Calendars._ID,                           // 0
        CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,         // 2
        CalendarContract.Calendars.OWNER_ACCOUNT                  // 3
    )

    /**
     * Returns true only when both WRITE_CALENDAR and READ_CALENDAR are granted. The query here
     * needs read access, and the inserts and deletes need write access.
     */
    fun checkPermission(activity: Activity): Boolean {
        if (
            ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED
            ||
            ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        return true
    }

    private fun queryCalendar(context: Context): Cursor? {
        val selectionArgs = arrayOf(
            CAL_ACCOUNT_NAME,
            CAL_ACCOUNT_TYPE,
            CAL_DISPLAY_NAME
        )
        // The third argument, CAL_DISPLAY_NAME, is compared with OWNER_ACCOUNT. It matches because
        // addAccount stores CAL_ACCOUNT_NAME as the owner, and both constants hold the same text.
        val selection =  "((" + CalendarContract.Calendars.ACCOUNT_NAME + " = ?) AND (" + CalendarContract.Calendars.ACCOUNT_TYPE + " = ?) AND (" + CalendarContract.Calendars.OWNER_ACCOUNT + " = ?))"
        return context.contentResolver.query(
            CAL_URL,
            EVENT_PROJECTION,
            selection,
            selectionArgs,
            null
        )
    }

    /**
     * Returns the _ID of the first matching calendar, or null when there are no rows or the
     * resolver returns no cursor.
     */
    private fun checkAccount(context: Context): Int? {
        var calId: Int? = null
        queryCalendar(context)?.use {
            if (it.count > 0) {
                it.moveToFirst()
                calId = it.getInt(it.getColumnIndex(CalendarContract.Calendars._ID))
            }
        }
        return calId
    }

    private fun addAccount(context: Context): Long? {
        val value = ContentValues()
        value.put(CalendarContract.Calendars.NAME, CAL_NAME) //日历账户名
        value.put(CalendarContract.Calendars.ACCOUNT_NAME, CAL_ACCOUNT_NAME) //日历标示名
        value.put(
            CalendarContract.Calendars.ACCOUNT_TYPE,
            CAL_ACCOUNT_TYPE
        )
        value.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CAL_DISPLAY_NAME)//日历显示名
        value.put(CalendarContract.Calendars.VISIBLE, 1)//日历可见度
        value.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.parseColor("#fcedbb"))//日历本本体颜色（可选）
        value.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)//日历权限
        value.put(CalendarContract.Calendars.SYNC_EVENTS, 1)//是否加入同步
        value.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().id)//日历事件时区
        value.put(CalendarContract.Calendars.OWNER_ACCOUNT, CAL_ACCOUNT_NAME)//所有者账户
        value.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 0)//组织者是否可以响应事件
        // The provider lets only sync adapters insert calendar rows, so the URI carries
        // CALLER_IS_SYNCADAPTER along with the account name and type that the row belongs to.
        val calendarAccountUri = CAL_URL.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Events.ACCOUNT_NAME, CAL_ACCOUNT_NAME)
            .appendQueryParameter(CalendarContract.Events.ACCOUNT_TYPE, CAL_ACCOUNT_TYPE)
            .build()

        val result = context.contentResolver.insert(calendarAccountUri, value)
        // The new row id is parsed from the end of the returned URI; a null URI means the insert
        // failed.
        return if (result == null) null else ContentUris.parseId(
            result
        )
    }

    fun checkAndAddAccount(context: Context): Int? {
        // The id returned by the insert is discarded, and the calendar is queried again to get its
        // id as an Int. If the insert fails, the result is null.
        return checkAccount(context) ?: return addAccount(context)?.run {
            checkAccount(context)
        }
    }

    fun removeAllEvents(context: Context) {
        // Deletes each matching calendar row itself rather than its events one by one, using the
        // sync-adapter URI with the row id appended. The provider removes a calendar's events
        // along with it.
        queryCalendar(context)?.use {
            if (it.count > 0) {
                it.moveToFirst()
                while (!it.isAfterLast) {
                    val calendarId = it.getLong(it.getColumnIndex(CalendarContract.Calendars._ID))
                    val uri = ContentUris.withAppendedId(
                        CAL_URL.buildUpon()
                            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                            .appendQueryParameter(CalendarContract.Events.ACCOUNT_NAME, CAL_ACCOUNT_NAME)
                            .appendQueryParameter(CalendarContract.Events.ACCOUNT_TYPE, CAL_ACCOUNT_TYPE)
                            .build(),
                        calendarId
                    )
                    context.contentResolver.delete(uri, null, null)
                    it.moveToNext()
                }
            }
        }
    }

    /**
     * Runs the provider inserts on the IO dispatcher. Throws AddCalendarEventException when the
     * event insert returns null. When hasAlarm is true and the reminder insert fails it also
     * throws, but the event already written stays in the calendar.
     */
    suspend fun addEvent(
        context: Context,
        calId: Int,
        title: String?,
        description: String?,
        location: String?,
        beginTime: Date,
        endTime: Date,
        hasAlarm: Boolean = false,
        alarmBeforeMinutes: Int = 0
    ) = withContext(Dispatchers.IO) {
        val event = ContentValues()
        event.put(CalendarContract.Events.TITLE, title)
        event.put(CalendarContract.Events.DESCRIPTION, description)
        event.put(CalendarContract.Events.EVENT_LOCATION, location)
        event.put(CalendarContract.Events.CALENDAR_ID, calId)
        // Stored as UTC milliseconds from the Date values, so the fixed Asia/Shanghai zone below
        // does not move the stored instants.
        event.put(CalendarContract.Events.DTSTART, beginTime.time)
        event.put(CalendarContract.Events.DTEND, endTime.time)
        event.put(CalendarContract.Events.HAS_ALARM, hasAlarm)
        event.put(CalendarContract.Events.EVENT_TIMEZONE, "Asia/Shanghai")
        val newEvent = context.contentResolver.insert(CAL_EVENT_URL, event)
            ?: throw AddCalendarEventException("Cannot add event")

        if (hasAlarm) {
            ContentValues().run {
                put(
                    CalendarContract.Reminders.EVENT_ID,
                    ContentUris.parseId(newEvent)
                )
                // Number of minutes before DTSTART at which the alert fires; for example, 15 with
                // an 08:00 start alerts at 07:45.
                put(CalendarContract.Reminders.MINUTES, alarmBeforeMinutes)
                put(
                    CalendarContract.Reminders.METHOD,
                    CalendarContract.Reminders.METHOD_ALERT
                )
                context.contentResolver.insert(CAL_REMINDER_URL, this)
                    ?: throw AddCalendarEventException("Cannot add reminder")
            }
        }
    }
}
