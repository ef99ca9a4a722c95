/*
 * Holds one course's exam result as text fields and derives display and grading values from them.
 * create splits a "[id]name" course name into id and name before construction. The getters parse
 * credit and score on every read, and nothing is cached. All four GPA getters go through
 * numericScore, so a score that does not parse as a number gives null rather than a grade, while
 * numericCredit falls back to 0.0.
 */
package com.lorrito.xiaoyadroid.assistants.education.models

import kotlin.math.floor

data class ExamScore (val semester: String, val courseName: String, val courseId: String,
                      val courseCredit: String, val classification: String,
                      val score1: String, val score2: String, val score: String,
                      val isInitialLearn: Boolean, val isMajor: Boolean) {

    companion object {
        fun create(semester: String,
                   courseName: String, courseCredit: String, classification: String,
                   score1: String, score2: String, score: String,
                   isInitialLearn: Boolean, isMajor: Boolean) : ExamScore {

            // 课程名形如 "[课程号]课程名"
            if (courseName.contains("]")) {
                // The id is everything between index 1 and the first "]", so "[CS101]Data
                // Structures" gives id "CS101" and name "Data Structures".
                val idStart = courseName.indexOf("]")
                val id = courseName.substring(1, idStart)
                val name = courseName.substring(idStart + 1)
                return ExamScore(semester, name, id, courseCredit, classification, score1, score2, score, isInitialLearn, isMajor)
            }

            // Without "]" the whole string is kept as the name and the id is empty.
            return ExamScore(semester, courseName, "", courseCredit, classification, score1, score2, score, isInitialLearn, isMajor)
        }
    }

    /**
     * 完整课程名
     */
    val complexName: String
        get() {
            // Other than major courses get " (辅修)"; any course gets " (重修)" when isInitialLearn
            // is false.
            return "$courseName${if (isMajor) "" else " (辅修)"}${if (isInitialLearn) "" else " (重修)"}"
        }

    /**
     * 学期编码
     */
    val semesterCode: String
        get() {
            val year = semester.substring(0, 4)

            // The first four characters are taken as the year; a semester ending in 春季学期 appends
            // "1" and any other appends "0".
            return year + if (semester.endsWith("春季学期")) "1" else "0"
        }

    val isCommonCourse: Boolean
        get() {
            // Matching is by substring, so any classification containing one of these three labels
            // counts as common.
            return classification.contains("公共课") || classification.contains("学校平台")
                    || classification.contains("通识教育")
        }

    val numericCredit: Double
        get() {
            // Unparseable credit becomes 0.0, unlike numericScore, which yields null.
            return courseCredit.toDoubleOrNull() ?: 0.0
        }

    val numericScore: Double?
        get() {
            return score.toDoubleOrNull()
        }

    /**
     * 标准四分制
     */
    val standardFourPointsGPA: Double?
        get() {
            // The score is floored before matching, so 89.9 becomes 89 and earns 3.0; the integer
            // bounds leave no gap between bands.
            return numericScore?.let { score ->
                when (floor(score)) {
                    in 90.0..100.0 -> 4.0
                    in 80.0..89.0 -> 3.0
                    in 70.0..79.0 -> 2.0
                    in 60.0..69.0 -> 1.0
                    else -> 0.0
                }
            }
        }

    /**
     * 改进四分制 1
     */
    val improvedFourPointsGPA1: Double?
        get() {
            return numericScore?.let { score ->
                when (floor(score)) {
                    in 85.0..100.0 -> 4.0
                    in 70.0..84.0 -> 3.0
                    in 60.0..69.0 -> 2.0
                    else -> 0.0
                }
            }
        }

    /**
     * 改进四分制 2
     */
    val improvedFourPointsGPA2: Double?
        get() {
            return numericScore?.let { score ->
                when (floor(score)) {
                    in 85.0..100.0 -> 4.0
                    in 75.0..84.0 -> 3.0
                    in 60.0..74.0 -> 2.0
                    else -> 0.0
                }
            }
        }

    /**
     * 北京大学四分制
     */
    val pkuFourPointsGPA: Double?
        get() {
            // With ten bands, 83.5 floors to 83, lands in 82..84 and yields 3.3.
            return numericScore?.let { score ->
                when (floor(score)) {
                    in 90.0..100.0 -> 4.0
                    in 85.0..89.0 -> 3.7
                    in 82.0..84.0 -> 3.3
                    in 78.0..81.0 -> 3.0
                    in 75.0..77.0 -> 2.7
                    in 72.0..74.0 -> 2.3
                    in 68.0..71.0 -> 2.0
                    in 64.0..67.0 -> 1.5
                    in 60.0..63.0 -> 1.0
                    else -> 0.0
                }
            }
        }

}
