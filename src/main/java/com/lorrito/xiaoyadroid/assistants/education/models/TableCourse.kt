/*
 * Holds one serializable timetable course, with location and time kept together in one string. The
 * companion factory takes raw name and teacher text, strips a bracketed id off each and stores it
 * separately.
 */
package com.lorrito.xiaoyadroid.assistants.education.models

import kotlinx.serialization.Serializable

@Serializable
data class TableCourse(
    val code: String,
    val courseId: String,
    val name: String,
    val credit: String,
    val teacher: String,
    val teacherId: String,
    val locationTime: String,
    val isFreeToListen: Boolean
) {
    companion object {
        // Course and teacher come as "[id]text"; the id is split off when present.
        fun create(
            code: String,
            name: String,
            credit: String,
            teacher: String,
            locationTime: String,
            isFreeToListen: Boolean
        ): TableCourse {
            // Reads from index 1 up to the first "]", so "[C101]Math" gives courseId "C101";
            // without a "]" the id is empty.
            val courseId = if (name.contains("]")) {
                name.substring(1, name.indexOf("]"))
            } else {
                ""
            }
            // Keeps everything after the first "]", so "[C101]Math" becomes "Math" and "[A]B]C"
            // becomes "B]C".
            val realName = if (name.contains("]")) {
                name.substring(name.indexOf("]") + 1)
            } else {
                name
            }
            // Teacher is split the same way: "[T9]Prof" gives teacherId "T9" and teacher "Prof";
            // otherwise the text stays whole and teacherId is empty.
            return if (teacher.contains("]")) {
                val teacherId = teacher.substring(1, teacher.indexOf("]"))
                val realTeacher = teacher.substring(teacher.indexOf("]") + 1)
                TableCourse(
                    code,
                    courseId,
                    realName,
                    credit,
                    realTeacher,
                    teacherId,
                    locationTime,
                    isFreeToListen
                )
            } else {
                TableCourse(
                    code,
                    courseId,
                    realName,
                    credit,
                    teacher,
                    "",
                    locationTime,
                    isFreeToListen
                )
            }
        }
    }
}
