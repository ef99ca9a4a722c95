/*
 * Holds a grade, major name and major id; create only passes its arguments to the constructor.
 */
package com.lorrito.xiaoyadroid.assistants.education.models

data class GradeInfo (val grade: String, val major: String, val majorId: String) {
    companion object {
        fun create(grade: String, major: String, majorId: String) : GradeInfo {
            return GradeInfo(grade, major, majorId)
        }
    }
}
