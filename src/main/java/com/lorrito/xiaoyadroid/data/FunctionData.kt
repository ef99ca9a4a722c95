/*
 * Holds the app's function catalogue as one shared, mutable list of FunctionModel entries, each
 * keyed by a Type value and given a category label, display name, description and link flag. The
 * list lives in a singleton object, so any change made through FunctionData.functions is seen by
 * every other reader of it.
 */
package com.lorrito.xiaoyadroid.data

import com.lorrito.xiaoyadroid.models.FunctionModel

object FunctionData {

    /**
     * The initial list uses 17 of these 19 values, each at most once, so LOGINING and LOGOUT exist
     * only as values. Adding a value here does not add an entry unless the list below also gets
     * one.
     */
    enum class Type {LOGIN, LOGINING, LOGOUT, EXAM_ARRANGEMENT, EXAM_SCORE, SPORTS, SCHOOL_CALENDAR, SCHOOL_MAP, PHONE_BOOK, CLASSROOM, LIBRARY_BOOK, BORROW_BOOK, NOTICE, DEVELOPER, MOVIE, ACTIVITY, COURSE_EVAL, TREEHOLE, REALNAME_TREEHOLE}

    /**
     * Entries are written grouped by category, so entries sharing a category string sit next to
     * each other, and the last two use an empty category. Only the LOGIN entry has a non-empty
     * description. isHot is set only on ACTIVITY, and isNew only on COURSE_EVAL, TREEHOLE and
     * REALNAME_TREEHOLE. Every other entry leaves both flags at the FunctionModel defaults.
     */
    val functions = mutableListOf<FunctionModel>(
        FunctionModel(
            type = Type.LOGIN,
            category = "亲爱的",
            name = "登录",
            description = "登录数字京师",
            isLink = true
        ),
        FunctionModel(
            type = Type.EXAM_ARRANGEMENT,
            category = "我的羁绊",
            name = "考试安排",
            description = "",
            isLink = true
        ),
        FunctionModel(
            type = Type.EXAM_SCORE,
            category = "我的羁绊",
            name = "成绩·学分·GPA",
            description = "",
            isLink = true
        ),
        FunctionModel(
            type = Type.CLASSROOM,
            category = "每日任务",
            name = "空闲教室",
            description = "",
            isLink = false
        ),
        FunctionModel(
            type = Type.SPORTS,
            category = "每日任务",
            name = "锻炼打卡",
            description = "",
            isLink = true
        ),
        FunctionModel(
            type = Type.MOVIE,
            category = "每日任务",
            name = "532 Movie",
            description = "",
            isLink = false
        ),
        FunctionModel(
            type = Type.ACTIVITY,
            category = "每日任务",
            name = "精彩活动",
            description = "",
            isLink = false,
            isHot = true
        ),
        FunctionModel(
            type = Type.LIBRARY_BOOK,
            category = "图书馆",
            name = "馆藏查询",
            description = "",
            isLink = true
        ),
        FunctionModel(
            type = Type.BORROW_BOOK,
            category = "图书馆",
            name = "借阅查询",
            description = "",
            isLink = true
        ),
        FunctionModel(
            type = Type.SCHOOL_MAP,
            category = "在你身边",
            name = "校园平面图",
            description = "",
            isLink = false
        ),
        FunctionModel(
            type = Type.SCHOOL_CALENDAR,
            category = "在你身边",
            name = "校历",
            description = "",
            isLink = false
        ),
        FunctionModel(
            type = Type.PHONE_BOOK,
            category = "在你身边",
            name = "常用电话",
            description = "",
            isLink = false
        ),
        FunctionModel(
            type = Type.COURSE_EVAL,
            category = "在你身边",
            name = "评课",
            description = "",
            isLink = true,
            isNew = true
        ),
        FunctionModel(
            type = Type.TREEHOLE,
            category = "在你身边",
            name = "匿名树洞",
            description = "",
            isLink = true,
            isNew = true
        ),
        FunctionModel(
            type = Type.REALNAME_TREEHOLE,
            category = "在你身边",
            name = "实名树洞",
            description = "",
            isLink = true,
            isNew = true
        ),
        FunctionModel(
            type = Type.NOTICE,
            category = "",
            name = "帮助",
            description = "",
            isLink = false
        ),
        FunctionModel(
            type = Type.DEVELOPER,
            category = "",
            name = "关于我们",
            description = "",
            isLink = false
        )
    )
}
