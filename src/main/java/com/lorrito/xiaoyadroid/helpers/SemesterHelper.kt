/*
 * Fetches the current semester's name and start date from a remote JSON config, and classifies a
 * school year and semester index as previous, current or future against today's date. The fetch
 * runs on the IO dispatcher and turns any Exception into a SemesterInfo with empty fields.
 */
package com.lorrito.xiaoyadroid.helpers

import com.lorrito.xiaoyadroid.assistants.education.models.SemesterPeriod
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.jsoup.Connection
import org.jsoup.Jsoup

object SemesterHelper {

    suspend fun getCurrentSemesterInfo() = withContext(Dispatchers.IO) {
        try {
            val result = Jsoup.connect("https://203.0.113.10/BNU-Crow-Config/BNU.json")
                .method(Connection.Method.GET).ignoreContentType(true).execute()

            val json = JSONObject(result.body())
            // getString throws when a key is missing, which the catch turns into the empty result.
            val semesterName = json.getString("current_semester_name")
            val semesterStartDate = json.getString("current_semester_start_date_str")
            SemesterInfo(semesterName, semesterStartDate)
        } catch (e: Exception) {
            SemesterInfo("", "")
        }
    }

    /**
     * calculate semester period
     *
     * e.g. 2016 0 => (2016年秋季学期)
     *      2016 1 => (2017年春季学期)
     */
    fun calculatePeriod(year: Int, semester: Int): SemesterPeriod {
        // Calendar.MONTH is zero-based, so October, March, April and September below compare as 9,
        // 2, 3 and 8.
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        val currentMonth = Calendar.getInstance().get(Calendar.MONTH)

        // Only the years currentYear - 1 and currentYear reach the detailed checks; in 2024, year
        // 2022 is previous and year 2025 is future.
        return if (year < currentYear - 1) SemesterPeriod.PreviousSemester
        else if (year > currentYear) SemesterPeriod.FutureSemester
        else {
            if (semester == 0) {
                // autumn
                if (year == currentYear) {
                    // Autumn of this year is current only from October, so year 2024, semester 0,
                    // is current in November 2024.
                    if (currentMonth >= Calendar.OCTOBER) SemesterPeriod.CurrentSemester
                    else SemesterPeriod.FutureSemester
                } else {
                    // Autumn of last year stays current through March.
                    if (currentMonth <= Calendar.MARCH) SemesterPeriod.CurrentSemester
                    else SemesterPeriod.PreviousSemester
                }
            } else {
                // spring
                if (year == currentYear - 1) {
                    // Any nonzero semester counts as spring, and spring of year Y falls in Y + 1:
                    // in May 2024, year 2023, semester 1, is current.
                    if (currentMonth < Calendar.APRIL) SemesterPeriod.FutureSemester
                    else if (currentMonth <= Calendar.SEPTEMBER) SemesterPeriod.CurrentSemester
                    else SemesterPeriod.PreviousSemester
                } else SemesterPeriod.FutureSemester
            }
        }
    }

}
