/*
 * Models one classroom's occupancy and its per-period lecture flags, and judges how useful the
 * room is for self-study right now. The companion maps the current wall-clock time to a period
 * index from 0 to 12 using fixed minute boundaries. The previous-period lookup, the free-period
 * count and the display label all depend on that index. availableClassCount is fixed when the
 * object is built, while classification reads the clock again on every call, so on a long-lived
 * Room the two can refer to different periods. Equality and hashing use only building and name.
 */
package com.lorrito.xiaoyadroid.assistants.classroom.models

import org.joda.time.DateTime
import java.util.Calendar

data class Room(val building: Building, val name: String, val updatedAt: DateTime?,
                val numOfPeople: Int,
                val numOfRemainingSeat: Int,
                val numOfTotalSeat: Int,
                val hasLecture: Array<Boolean>) {

    /**
     * 上一节课是否有课
     */
    val isPreviousClassHasLecture: Boolean
        get() {
            val currentClassIndex = currentClassIndex

            // Index 0 has no earlier period, so it returns false instead of reading index -1; at
            // index 12 this reads hasLecture[11].
            return if (currentClassIndex == 0) false else hasLecture[currentClassIndex - 1]
        }

    companion object {
        /**
         * 获取此刻的课程下标，从0开始。也有可能是空课结束，12
         */
        val currentClassIndex: Int
            get() {
                val calendar = Calendar.getInstance()
                val h = calendar.get(Calendar.HOUR_OF_DAY)
                val m = calendar.get(Calendar.MINUTE)

                return when {
                    // Windows run in order, start inclusive and end exclusive, so 8:45 falls in
                    // index 1, not index 0. Index 4 spans 11:40–14:15 and index 8 spans
                    // 17:10–18:45, which are longer than the other windows.
                    isInPeriod(h, m, 0, 0, 8, 45) -> 0
                    isInPeriod(h, m, 8, 45, 9, 40) -> 1
                    isInPeriod(h, m, 9, 40, 10, 45) -> 2
                    isInPeriod(h, m, 10, 45, 11, 40) -> 3

                    isInPeriod(h, m, 11, 40, 14, 15) -> 4
                    isInPeriod(h, m, 14, 15, 15, 10) -> 5
                    isInPeriod(h, m, 15, 10, 16, 15) -> 6
                    isInPeriod(h, m, 16, 15, 17, 10) -> 7

                    isInPeriod(h, m, 17, 10, 18, 45) -> 8
                    isInPeriod(h, m, 18, 45, 19, 40) -> 9
                    isInPeriod(h, m, 19, 40, 20, 35) -> 10
                    isInPeriod(h, m, 20, 35, 21, 30) -> 11

                    else -> 12
                }

            }

        private fun isInPeriod(h: Int, m: Int, startH: Int, startM: Int, endH: Int, endM: Int): Boolean {
            // Minute-level check: on the start hour the minute must be at least startM, and on the
            // end hour it must be below endM. For example, 14:20 against 11:40–14:15 fails because
            // 20 < 15 is false.
            return (h != startH || m >= startM) && h >= startH && h <= endH && (h != endH || m < endM)
        }
    }

    /**
     * 当前时间开始，可预期的空课数量，即连续空课
     */
    val availableClassCount: Int = (currentClassIndex..11)
            .takeWhile { !hasLecture[it] }
            .count()

    /**
     * At index 12 the free-period count is 0 anyway, because the range 12..11 is empty, so that
     * case is checked first to show the end-of-day text.
     */
    val classification: String
        get() = if (currentClassIndex == 12)
            "一天的课业结束啦~ 随便找一间吧！"
        else if (availableClassCount == 0) "有课" else "连续 ${availableClassCount}节 可自习"

    /**
     * Occupancy, seats, updatedAt and hasLecture are ignored, so two snapshots of the same room
     * compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Room

        if (building != other.building) return false
        return name == other.name
    }

    /**
     * Combines the same two fields that equals compares, keeping the two consistent.
     */
    override fun hashCode(): Int {
        return building.hashCode() * 31 + name.hashCode()
    }

}
