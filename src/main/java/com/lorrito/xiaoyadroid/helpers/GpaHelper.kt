/*
 * Builds an HTML GPA report from a list of ExamScore and turns it into a Spanned for display. Gpa
 * keeps running totals that are weighted by credit, and its computed properties divide those
 * totals by the total credit. The append helpers never change their input: each one returns the
 * given HTML with new markup added to the end. Every private generate function builds one section
 * starting from an empty string. generateGpaReport joins the sections in a fixed order and parses
 * the result with Html.fromHtml.
 */
package com.lorrito.xiaoyadroid.helpers

import android.os.Build
import android.text.Html
import android.text.Spanned
import com.lorrito.xiaoyadroid.assistants.education.models.ExamScore

object GpaHelper {
    /**
     * Each total is the sum of a per-course value times that course's credit, so dividing by
     * totalCredit gives an average weighted by credit. The instance is mutable, so one object can
     * be reused for several passes.
     */
    data class Gpa(var totalScores: Double = 0.0,
                   var totalCredit: Double = 0.0,
                   var totalStandardFourPoints: Double = 0.0,
                   var totalImprovedFourPoints1: Double = 0.0,
                   var totalImprovedFourPoints2: Double = 0.0,
                   var totalPkuFourPoints: Double = 0.0
    ) {
        /**
         * These getters read the current totals every time they are called. With zero credit,
         * 0.0/0.0 gives NaN, which format shows as the no-course text. For example, scores of 90
         * (2 credits) and 80 (3 credits) give (180+240)/5 = 84.0.
         */
        val standardWeightedAveragePoints get() = totalScores / totalCredit
        val standardFourPoints get() = totalStandardFourPoints / totalCredit
        val improvedFourPoints1 get() = totalImprovedFourPoints1 / totalCredit
        val improvedFourPoints2 get() = totalImprovedFourPoints2 / totalCredit
        val pkuFourPoints get() = totalPkuFourPoints / totalCredit
        /**
         * This maps the weighted average linearly onto the five-point scale; for example, 84 gives
         * (84-50)/10 = 3.4. A NaN average stays NaN.
         */
        val bnuFivePoints get() = (standardWeightedAveragePoints - 50) / 10

        /**
         * Resets every total so the same instance can start a fresh pass, which
         * appendGpaReportForScores needs for its second calculation.
         */
        fun clear() {
            totalScores = 0.0
            totalCredit = 0.0
            totalStandardFourPoints = 0.0
            totalImprovedFourPoints1 = 0.0
            totalImprovedFourPoints2 = 0.0
            totalPkuFourPoints = 0.0
        }

        /**
         * Whenever numericScore is set, the four GPA fields must be set too, because the !!
         * operators below throw otherwise.
         */
        fun addScore(score: ExamScore) {
            // Courses without a numeric score are left out of the GPA
            if (score.numericScore == null) return

            // Credit is added only for scored courses, so courses without a score do not pull the
            // averages down.
            totalScores += score.numericScore!! * score.numericCredit
            totalCredit += score.numericCredit

            totalStandardFourPoints += score.standardFourPointsGPA!! * score.numericCredit
            totalImprovedFourPoints1 += score.improvedFourPointsGPA1!! * score.numericCredit
            totalImprovedFourPoints2 += score.improvedFourPointsGPA2!! * score.numericCredit
            totalPkuFourPoints += score.pkuFourPointsGPA!! * score.numericCredit
        }
    }

    // NaN results from dividing by zero credits, i.e. no courses were counted
    fun format(value: Double, digitNumberAfterPoint: Int = 2) =
        if (value.isNaN()) "无课程" else String.format("%.${digitNumberAfterPoint}f", value)

    /**
     * Converting newlines to <br> lets the multi-line scale tables in generateDescription show one
     * row per line.
     */
    fun appendParagraph(html: String, text: String): String {
        return html + text.replace("\n", "<br>") + "<br>"
    }

    fun newLine(html: String): String {
        return html + "<br>"
    }

    /**
     * The text is inserted without escaping, and level becomes the tag name; for example, level 3
     * gives <h3>text</h3>.
     */
    fun appendTitle(html: String, text: String, level: Int = 1): String {
        return html + "<h$level>$text</h$level>"
    }

    /**
     * Only the first paragraph is appended to html. The other five start from empty strings and
     * are joined after it, so the result is html followed by six lines in this order.
     */
    fun appendAlgorithmsForGpa(html: String, gpa: Gpa): String {
        return appendParagraph(html, "北师大5.0算法：\t" + format(gpa.bnuFivePoints)) +
                appendParagraph("", "标准加权算法：\t" + format(gpa.standardWeightedAveragePoints)) +
                appendParagraph("", "标准4.0算法：\t" + format(gpa.standardFourPoints)) +
                appendParagraph("", "改进4.0算法(1)：\t" + format(gpa.improvedFourPoints1)) +
                appendParagraph("", "改进4.0算法(2)：\t" + format(gpa.improvedFourPoints2)) +
                appendParagraph("", "北大4.0算法：\t" + format(gpa.pkuFourPoints))
    }

    /**
     * Makes two passes over the same Gpa. The first covers all scores; the second, after clear,
     * covers only courses whose isCommonCourse is false. The caller's html stays as the prefix.
     */
    fun appendGpaReportForScores(html: String, scores: List<ExamScore>): String {
        val gpa = Gpa()
        var h = html

        scores.forEach { gpa.addScore(it) }
        h = appendAlgorithmsForGpa(h, gpa)
        h = appendTitle(h, "除去通识课程 / 公共课", 3)
        // Must come after appendAlgorithmsForGpa has read the values, because the getters compute
        // from whatever the totals hold at that moment.
        gpa.clear()

        scores.filter { !it.isCommonCourse }.forEach { gpa.addScore(it) }
        h = appendAlgorithmsForGpa(h, gpa)

        return h
    }

    /**
     * The nested calls run from the inside out, so the innermost "说明" heading comes first in the
     * output. It is followed by the explanation lines, the "计算方法" h3 heading, and then an h4
     * heading and its range table for each scale.
     */
    private fun generateDescription() =
            appendParagraph(
                    appendTitle(
                            appendParagraph(
                                    appendTitle(
                                            appendParagraph(
                                                    appendTitle(
                                                            appendParagraph(
                                                                    appendTitle(
                                                                            appendTitle(
                                                                                    appendParagraph(
                                                                                            newLine(
                                                                                                    appendParagraph(
                                                                                                            appendTitle("", "说明", 2),
                                                                                                            "\"通识课程课程类/公共课\"指：\"公共课/必修课\"，\"公共课/任选课，\"通识教育课程类\"")),
                                                                                            "辅修课程、没有成绩的课程不参与GPA计算"),
                                                                                    "计算方法", 3),
                                                                            "标准4.0", 4),
                                                                    "\t\t100～90\t\t4.0\n" +
                                                                            "\t\t89～80 \t\t3.0\n" +
                                                                            "\t\t79～70 \t\t2.0\n" +
                                                                            "\t\t69～60 \t\t1.0\n" +
                                                                            "\t\t59～0  \t\t0\n"), "改进4.0 (1)", 4),
                                                    "\t\t100～85\t\t4.0\n" +
                                                            "\t\t84～70 \t\t3.0\n" +
                                                            "\t\t69～60 \t\t2.0\n" +
                                                            "\t\t59～0  \t\t0\n"), "改进4.0 (2)", 4),
                                            "\t\t100～85\t\t4.0\n" +
                                                    "\t\t84～75 \t\t3.0\n" +
                                                    "\t\t74～60 \t\t2.0\n" +
                                                    "\t\t59～0  \t\t0\n"), "北大4.0", 4),
                            "\t\t100～90\t\t4.0\n" +
                                    "\t\t89～85 \t\t3.7\n" +
                                    "\t\t84～82 \t\t3.3\n" +
                                    "\t\t81～78 \t\t3.0\n" +
                                    "\t\t77～75 \t\t2.7\n" +
                                    "\t\t74～72 \t\t2.3\n" +
                                    "\t\t71～68 \t\t2.0\n" +
                                    "\t\t67～64 \t\t1.5\n" +
                                    "\t\t63～60 \t\t1.0\n" +
                                    "\t\t59～0 \t\t0\n")

    /**
     * The headline total adds up the credit of every score, including unscored ones. Scores are
     * then grouped by classification, toSortedMap puts the keys in natural order, and fold appends
     * one line per group with that group's credit sum.
     */
    private fun generateCreditReportPerClassification(scores: List<ExamScore>) =
            appendTitle("", "已修读学分：" + format(scores.sumByDouble { it.numericCredit })).let { html ->
                scores.map { it.classification to it }.groupBy({ it.first }, { it.second }).toSortedMap().entries
                        .fold(html) { h, classfication ->
                            appendParagraph(h, "${classfication.key}: \t" + format(classfication.value.sumByDouble { it.numericCredit }))
                        }
            }

    private fun generateGpaForAllSemesters(scores: List<ExamScore>) =
        appendTitle("", "全部学年总GPA").let{
            appendParagraph(it, "（算法见文末）")
        }.let {
            newLine(it)
        }.let {
            appendGpaReportForScores(it, scores)
        }

    /**
     * The year key is the first four characters of semesterCode. Keys are sorted descending as
     * strings, and take(2) keeps at most two groups before they are flattened back into one list.
     * For example, codes starting with 2019, 2020 and 2021 keep the 2021 and 2020 scores.
     */
    private fun generateGpaForLast2Semesters(scores: List<ExamScore>) =
        scores.map { it.semesterCode.substring(0, 4) to it }.groupBy({it.first}, {it.second}).toList()
                .sortedByDescending { it.first }.take(2).flatMap { it.second }.let { scoreList ->
                    appendTitle("", "最后两学年总GPA").let {
                        appendGpaReportForScores(it, scoreList)
                    }
                }

    /**
     * Sorting by semesterCode first makes groupBy, which keeps the order in which keys first
     * appear, list years newest first. The key "2020" gives the heading "2020-2021学年", and toInt
     * throws if those four characters are not digits.
     */
    private fun generateGpaForEachYear(scores: List<ExamScore>) =
        scores.sortedByDescending { it.semesterCode }.map { it.semesterCode.substring(0, 4) to it }
                .groupBy({ it.first }, { it.second }).entries.fold(appendTitle("", "各学年GPA")) { html, year ->
                    appendTitle(html, "${year.key}-${year.key.toInt() + 1}学年", 3).let {
                        appendGpaReportForScores(it, year.value)
                    }
                }

    /**
     * Groups by the full semesterCode, newest first. Each heading uses the semester text of the
     * first score in its group.
     */
    private fun generateGpaForEachSemester(scores: List<ExamScore>) =
        scores.sortedByDescending { it.semesterCode }.map { it.semesterCode to it }
                .groupBy({ it.first }, { it.second }).entries.fold(appendTitle("", "各学期GPA")) { html, semester ->
                        appendTitle(html, semester.value.first().semester, 3).let {
                        appendGpaReportForScores(it, semester.value)
                    }
                }

    /**
     * Each section is computed separately from the same scores list. newLine adds one <br> between
     * sections, and two before the description.
     */
    fun generateGpaReport(scores: List<ExamScore>): Spanned =
            ("" + newLine(generateCreditReportPerClassification(scores))).let {
                it + newLine(generateGpaForAllSemesters(scores))
            }.let {
                it + newLine(generateGpaForLast2Semesters(scores))
            }.let {
                it + newLine(generateGpaForEachYear(scores))
            }.let {
                it + newLine(newLine(generateGpaForEachSemester(scores)))
            }.let {
                it + generateDescription()
            }.let {
                // FROM_HTML_MODE_LEGACY exists only from API 24, so older devices use the
                // deprecated single-argument overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY)
                } else {
                    @Suppress("DEPRECATION")
                    Html.fromHtml(it)
                }
            }
}
