/*
 * Holds a student's id, grade, major, major id, school year and semester as plain strings, with no
 * parsing or checks.
 */
package com.lorrito.xiaoyadroid.assistants.education.models

data class StudentInfo(
    val studentId: String,
    val grade: String,
    val major: String,
    val majorId: String,
    val schoolYear: String,
    val semester: String,
) {
    companion object {
        fun create(
            studentId: String,
            grade: String,
            major: String,
            majorId: String,
            schoolYear: String,
            semester: String
        ): StudentInfo {
            // Arguments go to the constructor by position, so their order must match the
            // constructor's parameter order.
            return StudentInfo(studentId, grade, major, majorId, schoolYear, semester)
        }
    }
}
