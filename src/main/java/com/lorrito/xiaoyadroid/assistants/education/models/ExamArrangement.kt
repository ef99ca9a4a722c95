/*
 * Holds one exam's schedule entry and turns its raw time text into begin and end DateTimes. create
 * is the entry point: it trims the course name, parses the time string into a date and a start–end
 * range, and builds the object while keeping the raw text. remainingDays and remainingDaysFriendly
 * compare these instants with the clock on every read, the first as a signed whole-day count and
 * the second as display text.
 */
package com.lorrito.xiaoyadroid.assistants.education.models

import com.lorrito.xiaoyadroid.exceptions.FormatException
import org.joda.time.DateTime
import org.joda.time.Days

data class ExamArrangement(val courseName: String,
                           /**
                            * 学分
                            */
                           val credit: String,
                           /**
                            * 课程类别
                            */
                           val classification: String,
                           /**
                            * 考试方式
                            */
                           val examType: String,
                           val time: String,
                           val beginTime: DateTime,
                           val endTime: DateTime,
                           /**
                            * 考试地点
                            */
                           val location: String,
                           /**
                            * 考试座位
                            */
                           val seat: String) {

    /**
     * 距离考试日还有多少天，负数表示已经考过
     */
    val remainingDays: Int
        get() = if (endTime.isBeforeNow) {
            // 已考过，显示结束时间
            // daysBetween counts whole 24-hour spans and truncates, so finished exams give zero or
            // negative values.
            Days.daysBetween(DateTime.now(), endTime).days
        } else {
            // Counts whole 24-hour spans up to the start, so an exam 30 hours away gives 1.
            Days.daysBetween(DateTime.now(), beginTime).days
        }

    /**
     * 距离考试日还有多少天，前端显示
     * 当前为0时，考试可能仍未开始，只有当考试结束时才显示已结束
     */
    val remainingDaysFriendly: String
        get() = if (endTime.isBeforeNow) {
            "已结束"
        } else if (beginTime.isAfterNow) {
            // Compares calendar dates, not instants, so an exam at 8:00 tomorrow seen at 23:00
            // today counts as 1 day.
            val days = Days.daysBetween(DateTime.now().toLocalDate(), beginTime.toLocalDate())
            "剩余" + days.days + "天"
        } else {
            "正在考试中"
        }


    companion object {
        @Throws(FormatException::class)
        fun create(courseName: String, credit: String, classification: String, examType: String,
                   time: String, location: String, seat: String): ExamArrangement {
            // Everything up to and including the first "]" is dropped, so "[0101]Math" becomes
            // "Math".
            var courseName = courseName
            if (courseName.contains("]")) {
                courseName = courseName.substring(courseName.indexOf("]") + 1)
            }

            // Each parenthesised part becomes a single space, so the first space then separates
            // the date from the time range: "Y-M-D(x)08:30-10:30" becomes "Y-M-D 08:30-10:30".
            val timeText = time.replace("\\(.*?\\)".toRegex(), " ")

            if (!timeText.contains("-")) throw FormatException("考试安排时间格式错误，缺少括号和横线。")

            // If the text has no space, indexOf returns -1 and substring throws. Non-numeric parts
            // later throw NumberFormatException from toInt, not FormatException.
            val date = timeText.substring(0, timeText.indexOf(" "))
            val dateMD = date.split("-")

            val t = timeText.substring(timeText.indexOf(" ") + 1)
            val timeSE = t.split("-")

            // The range must split into exactly two parts, start and end; for example
            // "08:30-10:30" gives hour and minute pairs [08,30] and [10,30].
            if (timeSE.size != 2) throw FormatException("考试安排时间格式错误，时间段不完整。")
            val start = timeSE[0].split(":")
            val end = timeSE[1].split(":")

            // Both instants share the parsed date and use Joda's default time zone.
            val beginTime = DateTime(
                    dateMD[0].toInt(), dateMD[1].toInt(), dateMD[2].toInt(),
                    start[0].toInt(), start[1].toInt()
            )
            val endTime = DateTime(
                    dateMD[0].toInt(), dateMD[1].toInt(), dateMD[2].toInt(),
                    end[0].toInt(), end[1].toInt()
            )

            // The raw time string is stored, not the parenthesis-stripped timeText.
            return ExamArrangement(courseName, credit, classification, examType,
                    time, beginTime, endTime, location, seat)
        }
    }

}
