/*
 * Marks a semester as future, current or previous, as set by Semester.create.
 */
package com.lorrito.xiaoyadroid.assistants.education.models

enum class SemesterPeriod {
    FutureSemester, CurrentSemester, PreviousSemester,
}
