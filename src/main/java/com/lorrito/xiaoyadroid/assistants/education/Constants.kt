/*
 * Collects fixed strings for talking to the education web service: the request header names and
 * values, the login and data endpoints, the referer pages, and opaque identifiers for drop-down
 * lists and a data table. None of the values vary at runtime.
 */
package com.lorrito.xiaoyadroid.assistants.education

object Constants {
    const val DROP_SEMESTER = "Ms_KBBP_FBXQLLJXAP"
    const val DROP_EXAM_NAME = "Ms_KSSW_FBXNXQKSLC"

    /***
     * 考试安排数据表 ID
     */
    const val TABLE_EXAM_ARRANGEMENT = "2538"

    /**
     * Header names to pair with the USER_AGENT and REFERER values below.
     */
    const val HEADER_USER_AGENT = "User-Agent"
    const val HEADER_REFERER = "Referer"

    /**
     * A desktop browser identification string meant for the User-Agent header.
     */
    const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/55.0.2883.87 Safari/537.36"
    /**
     * Same value as URL_LOGIN_ZYFW.
     */
    const val REFERER = "https://zyfw.bnu.edu.cn"

    const val URL_LOGIN_ZYFW = "https://zyfw.bnu.edu.cn"
    const val URL_LOGIN_ONEBNU = "https://cas.bnu.edu.cn/cas/login?service=https%3A%2F%2Fone.bnu.edu.cn%2Fdcp%2Findex.jsp"
    const val URL_STUDENT_ID = "https://zyfw.bnu.edu.cn/STU_DynamicInitDataAction.do?classPath=com.kingosoft.service.jw.student.pyfa.CourseInfoService&xn=2015&xq_m=1"
    const val URL_STUDENT_DETAILS = "https://zyfw.bnu.edu.cn/STU_BaseInfoAction.do?hidOption=InitData&menucode_current=JW13020101"
    const val URL_GRADE_INFO = "https://zyfw.bnu.edu.cn/jw/common/getStuGradeSpeciatyInfo.action"
    const val URL_SCORE_TOKEN = "https://zyfw.bnu.edu.cn/frame/menus/js/SetTokenkey.jsp"

    const val URL_DROPLIST = "https://zyfw.bnu.edu.cn/frame/droplist/getDropLists.action"
    /**
     * Ends with an empty params argument, so the parameter value must be appended before the
     * request is made.
     */
    const val URL_TIMETABLE = "https://zyfw.bnu.edu.cn/wsxk/xkjg.ckdgxsxdkchj_data10319.jsp?params="
    const val URL_EXAM_SCORE = "https://zyfw.bnu.edu.cn/student/xscj.stuckcj_data.jsp"
    const val URL_SELECT_INFO = "https://zyfw.bnu.edu.cn/jw/common/getWsxkTimeRange.action?xktype=2"

    /**
     * Ends with an empty tableId argument; a table id such as TABLE_EXAM_ARRANGEMENT has to be
     * appended to it.
     */
    const val URL_DATA_TABLE = "https://zyfw.bnu.edu.cn/taglib/DataTable.jsp?tableId="

    /**
     * Referer pages that go with the timetable and exam-score endpoints, keeping the same naming
     * pattern.
     */
    const val REFERER_TIMETABLE = "https://zyfw.bnu.edu.cn/student/xkjg.wdkb.jsp?menucode=JW130418"
    const val REFERER_EXAM_SCORE = "https://zyfw.bnu.edu.cn/student/xscj.stuckcj.jsp?menucode=JW130706"

}
