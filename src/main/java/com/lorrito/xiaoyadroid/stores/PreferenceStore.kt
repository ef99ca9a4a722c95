/*
 * Stores small per-activity settings in the private SharedPreferences that Activity.getPreferences
 * returns. Each setting has a key constant and a getter/setter pair. A null activity makes getters
 * return null or a fixed default, and makes setters do nothing. Structured values are stored as
 * JSON via kotlinx.serialization. Play history uses its own delimiter format. Dates are stored as
 * epoch milliseconds. Every write goes through apply(), which updates memory at once and saves to
 * disk in the background.
 */
package com.lorrito.xiaoyadroid.stores

import android.app.Activity
import android.content.Context
import com.lorrito.xiaoyadroid.assistants.education.models.TableCourses
import com.lorrito.xiaoyadroid.models.PlayHistory
import com.lorrito.xiaoyadroid.models.UpdateSkipTimes
import com.lorrito.xiaoyadroid.models.WeekAtTime
import java.util.Date
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.joda.time.DateTime

object PreferenceStore {
    const val PLAY_HISTORY = "PLAY_HISTORY_V2"

    fun getPlayHistory(activity: Activity?) =
            activity?.getPreferences(Context.MODE_PRIVATE)?.run {
                (getString(PLAY_HISTORY, "") ?: "").split("@@@").filter { it.contains("\$\$\$") }.map {
                    val split = it.split("\$\$\$")
                    // The filter above ensures there are at least two pieces, so split[1] exists;
                    // any pieces after index 1 are ignored.
                    PlayHistory(split[0], split[1])
                }
            } ?: listOf()


    /**
     * Keeps most-recent-first order: it removes one entry equal to item, puts item at the front,
     * then saves. Re-adding an entry that is already present moves it to the top without changing
     * the size.
     */
    fun addPlayHistory(activity: Activity?, item: PlayHistory) {
        getPlayHistory(activity).toMutableList().let {
            it.remove(item)
            it.add(0, item)

            // Only one entry is dropped. The list is therefore capped at 10 only if the stored
            // list held at most 10, which addPlayHistory itself maintains.
            if (it.size > 10)
                it.removeAt(it.size - 1)

            setPlayHistory(activity, it)
        }
    }

    /**
     * Writes the exact format that getPlayHistory parses. If a title or url contains a delimiter,
     * it will not read back the same.
     */
    fun setPlayHistory(activity: Activity?, history: List<PlayHistory>) {
        activity?.apply {
            getPreferences(Context.MODE_PRIVATE)?.edit()?.apply {
                putString(
                        PLAY_HISTORY,
                        history.joinToString("@@@") { "${it.title}\$\$\$${it.url}" }
                )
                apply()
            }
        }
    }


    const val ADS_LAST_TIME = "ADS_LAST_TIME"
    /**
     * A stored value of 0, which is also the default for a missing key, is treated as "never" and
     * returns null.
     */
    fun getAdsLastViewTime(activity: Activity?) =
            activity?.getPreferences(Context.MODE_PRIVATE)?.run {
                val date = Date()
                date.time = getLong(ADS_LAST_TIME, 0)

                if (date.time == 0L) null else date
            }

    fun setAdsLastViewTime(activity: Activity?, time: Date?) {
        // A null time records the current moment.
        val date = time ?: Date()
        activity?.apply {
            getPreferences(Context.MODE_PRIVATE)?.edit()?.apply {
                putLong(ADS_LAST_TIME, date.time)
                apply()
            }
        }
    }


    const val DONATION_LAST_TIME = "DONATION_LAST_TIME"
    /**
     * Follows the same 0-means-null rule as getAdsLastViewTime.
     */
    fun getDonationLastTime(activity: Activity?) =
            activity?.getPreferences(Context.MODE_PRIVATE)?.run {
                val date = Date()
                date.time = getLong(DONATION_LAST_TIME, 0)

                if (date.time == 0L) null else date
            }

    fun setDonationLastTime(activity: Activity?, time: Date?) {
        val date = time ?: Date()
        activity?.apply {
            getPreferences(Context.MODE_PRIVATE)?.edit()?.apply {
                putLong(DONATION_LAST_TIME, date.time)
                apply()
            }
        }
    }


    const val SKIN_SETTINGS = "SKIN_SETTINGS_V4"
    /**
     * Returns null when no skin has been saved.
     */
    fun getSkinSettings(activity: Activity?) = activity?.getPreferences(Context.MODE_PRIVATE)?.run {
        getString(SKIN_SETTINGS, null)
    }

    fun setSkinSettings(activity: Activity?, skinName: String) {
        activity?.apply {
            getPreferences(Context.MODE_PRIVATE)?.edit()?.apply {
                putString(SKIN_SETTINGS, skinName)
                apply()
            }
        }
    }


    const val TIME_TABLE_SETTINGS = "TIME_TABLE_SETTINGS_V2"
    /**
     * Returns null when nothing is stored. Stored text that does not decode as TableCourses makes
     * decodeFromString throw.
     */
    fun getTimeTableSettings(activity: Activity?) = activity?.getPreferences(Context.MODE_PRIVATE)?.run {
        val data = getString(TIME_TABLE_SETTINGS, null)
        if (data != null)
            Json.decodeFromString<TableCourses>(data)
        else
            null
    }

    fun setTimeTableSettings(activity: Activity?, courses: TableCourses) {
        // Encoding happens before the activity check, so it runs even when the activity is null.
        val data = Json.encodeToString(courses)
        activity?.apply {
            getPreferences(Context.MODE_PRIVATE)?.edit()?.apply {
                putString(TIME_TABLE_SETTINGS, data)
                apply()
            }
        }
    }


    const val TIME_TABLE_CURRENT_WEEK = "TIME_TABLE_CURRENT_WEEK"
    fun getTimeTableCurrentWeek(activity: Activity?) = activity?.getPreferences(Context.MODE_PRIVATE)?.run {
        val data = getString(TIME_TABLE_CURRENT_WEEK, null)
        if (data != null)
            Json.decodeFromString(WeekAtTime.serializer(), data)
        else
            null
    }

    /**
     * Saves the week together with the current time as an ISO-8601 string, so a reader can tell
     * when that week number was set.
     */
    fun setTimeTableCurrentWeek(activity: Activity?, week: Int) {
        activity?.apply {
            getPreferences(Context.MODE_PRIVATE)?.edit()?.apply {
                val data = Json.encodeToString(WeekAtTime(week, DateTime().toString()))
                putString(TIME_TABLE_CURRENT_WEEK, data)
                apply()
            }
        }
    }


    const val UPDATE_SKIP_TIMES = "UPDATE_SKIP_TIMES"
    /**
     * When nothing is stored, or the activity is null, the result is a count of 0 with a timestamp
     * two days in the past.
     */
    fun getUpdateSkipTimes(activity: Activity?) = activity?.getPreferences(Context.MODE_PRIVATE)?.run {
        val data = getString(UPDATE_SKIP_TIMES, null)
        if (data != null)
            Json.decodeFromString(UpdateSkipTimes.serializer(), data)
        else
            UpdateSkipTimes(0, DateTime.now().minusDays(2).toString())
    } ?: UpdateSkipTimes(0, DateTime.now().minusDays(2).toString())

    fun setUpdateSkipTimes(activity: Activity?, times: Int) {
        activity?.apply {
            getPreferences(Context.MODE_PRIVATE)?.edit()?.apply {
                // Every save stamps the count with the current time.
                val data = Json.encodeToString(UpdateSkipTimes(times, DateTime().toString()))
                putString(UPDATE_SKIP_TIMES, data)
                apply()
            }
        }
    }


    const val USE_TIMES = "USE_TIMES_V2"
    /**
     * Returns 0 when unset or when the activity is null.
     */
    fun getUseTimes(activity: Activity?) = activity?.getPreferences(Context.MODE_PRIVATE)?.run {
        getInt(USE_TIMES, 0)
    } ?: 0

    fun setUseTimes(activity: Activity?, times: Int) {
        activity?.apply {
            getPreferences(Context.MODE_PRIVATE)?.edit()?.apply {
                putInt(USE_TIMES, times)
                apply()
            }
        }
    }

    const val EVER_LOGGED_IN = "EVER_LOGGED_IN"
    fun setEverLoggedIn(activity: Activity?, value: Boolean) {
        activity?.apply {
            getPreferences(Context.MODE_PRIVATE)?.edit()?.apply {
                putBoolean(EVER_LOGGED_IN, value)
                apply()
            }
        }
    }

    /**
     * Returns false when unset or when the activity is null.
     */
    fun getEverLoggedIn(activity: Activity?) = activity?.getPreferences(Context.MODE_PRIVATE)?.run {
        getBoolean(EVER_LOGGED_IN, false)
    } ?: false
}
