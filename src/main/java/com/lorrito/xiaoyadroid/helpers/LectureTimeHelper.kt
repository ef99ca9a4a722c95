/*
 * Holds the fixed daily timetable of twelve lecture periods, each 45 minutes long, as start and
 * end LocalTime values.
 */
package com.lorrito.xiaoyadroid.helpers

import org.joda.time.LocalTime

object LectureTimeHelper {
    data class LectureTime(
        val start: LocalTime,
        val end: LocalTime
    )

    /**
     * Index 0 is the first period, so period 5 (index 4) runs from 13:30 to 14:15. Breaks are 10
     * minutes, except 20 minutes after the second and sixth periods and longer gaps before 13:30
     * and 18:00.
     */
    val lectureTimes =
        listOf(
                LectureTime(LocalTime(8, 0), LocalTime(8, 45)),
                LectureTime(LocalTime(8, 55), LocalTime(9, 40)),
                LectureTime(LocalTime(10, 0), LocalTime(10, 45)),
                LectureTime(LocalTime(10, 55), LocalTime(11, 40)),
                LectureTime(LocalTime(13, 30), LocalTime(14, 15)),
                LectureTime(LocalTime(14, 25), LocalTime(15, 10)),
                LectureTime(LocalTime(15, 30), LocalTime(16, 15)),
                LectureTime(LocalTime(16, 25), LocalTime(17, 10)),
                LectureTime(LocalTime(18, 0), LocalTime(18, 45)),
                LectureTime(LocalTime(18, 55), LocalTime(19, 40)),
                LectureTime(LocalTime(19, 50), LocalTime(20, 35)),
                LectureTime(LocalTime(20, 45), LocalTime(21, 30))
        )
}
