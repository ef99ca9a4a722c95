package com.lorrito.xiaoyadroid.assistants.education.models

import com.lorrito.xiaoyadroid.exceptions.FormatException

/**
 * @param name 考试批次名
 * @param code 考试批次编码
 * @param year 学年
 * @param semester 学期
 */
data class ExamRound (val name: String, val code: String,
                      val year: String, val semester: String, val round: String) {

    companion object {
        fun create(name: String, code: String) : ExamRound {
            // The code must have exactly three comma-separated parts (year, semester, round).
            // Empty parts still count, so "a,,b" is accepted.
            val list = code.split(",");

            if (list.size != 3) {
                throw FormatException("考试轮次编码格式错误。")
            }

            return ExamRound(name, code, list[0], list[1], list[2])
        }
    }
}
