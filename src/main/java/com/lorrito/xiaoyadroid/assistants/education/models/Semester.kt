/*
 * Builds a Semester from a comma-separated code by splitting it into year and semester numbers,
 * which SemesterHelper turns into a SemesterPeriod.
 */
package com.lorrito.xiaoyadroid.assistants.education.models

import com.lorrito.xiaoyadroid.exceptions.FormatException
import com.lorrito.xiaoyadroid.helpers.SemesterHelper

data class Semester(val code: String, val name: String, val year: String, val semester: String, val period: SemesterPeriod) {
    companion object {
        fun create(code: String, name: String): Semester {
            if (!code.contains(",")) {
                throw FormatException("课程表学期格式错误。")
            }

            // Splits at the first comma, so "12,2" gives year "12" and semester "2". Any later
            // commas stay in semester, and non-numeric parts make toInt throw.
            val year = code.substring(0, code.indexOf(","))
            val semester = code.substring(code.indexOf(",") + 1)

            return Semester(code, name, year, semester,
                    SemesterHelper.calculatePeriod(year.toInt(), semester.toInt()))
        }
    }
}
