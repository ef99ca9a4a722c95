/*
 * Groups statistics labels into nested singleton objects, one per feature area. Each object holds
 * a category name, one or more label constants, and methods that take a Context plus details such
 * as a page, skin, query or round. genProp wraps a single key/value pair in a new
 * java.util.Properties.
 */
package com.lorrito.xiaoyadroid.stores

import android.content.Context
import java.util.Properties

object StatisticsStore {
    object Login {
        const val LOGIN = "Login"
        const val LOGIN_STATUS = "\u767b\u5f55\u72b6\u6001"

        fun succ(context: Context) {
        }

        fun fail(context: Context, msg: String?) {
            // The length check keeps substring(0, 30) from throwing on messages of 30 characters
            // or fewer. A null message skips the check entirely.
            if (msg != null && msg.length > 30)
                msg.substring(0, 30)
        }
    }

    object ExportToCalendar {
        const val EXPORT_TO_CALENDAR = "Calendar"
        const val EXPORT_DURATION = "\u5bfc\u51fa\u65f6\u957f"

        fun export1Week(context: Context) {
        }

        fun export1Month(context: Context) {
        }

        fun exportAll(context: Context) {
        }
    }

    object Page {
        const val PAGE = "Page"
        const val VIEW = "\u67e5\u770b"

        fun view(context: Context, page: String) {
        }
    }

    object Skin {
        const val SKIN = "SkinV2"
        const val START_WITH_SKIN = "\u542f\u52a8\u65f6\u52a0\u8f7d\u76ae\u80a4"
        const val CHANGE_SKIN = "\u6362\u80a4"

        fun startWithSkin(context: Context, skin: String) {
        }

        fun changeSkin(context: Context, skin: String) {
        }
    }

    object Movie {
        const val MOVIE = "Movie"
        const val SEARCH = "\u641c\u7d22"
        const val USER_OPERATION = "\u7528\u6237\u884c\u4e3a"

        fun viewHistory(context: Context) {
        }

        fun search(context: Context, query: String) {
        }

        fun page(context: Context) {
        }
    }

    object ExamArrangement {
        const val EXAM_ARRANGEMENT = "ExamArrangement"
        const val EXAM_ROUND = "\u8003\u8bd5\u8f6e\u6b21"

        fun examRound(context: Context, round: String) {
        }
    }

    object ExamScore {
        const val EXAM_SCORE = "ExamScore"
        /**
         * Holds the same string as ExamArrangement.EXAM_ROUND; only the category differs.
         */
        const val EXAM_ROUND = "\u8003\u8bd5\u8f6e\u6b21"

        fun examRound(context: Context, round: String) {
        }
    }

    object Classroom {
        const val CLASSROOM = "Classroom"
        const val BUILDING = "\u6559\u5b66\u697c"

        fun building(context: Context, building: String) {
        }
    }

    object Gpa {
        const val GPA = "GPA"
        /**
         * Uses the same value as USER_OPERATION in Movie, Update and Ads.
         */
        const val USER_OPERATION = "\u7528\u6237\u884c\u4e3a"

        fun view(context: Context) {
        }
    }

    object Pay {
        const val PAY = "Pay"
        const val EVENT = "\u4e8b\u4ef6"

        fun pay(context: Context) {
        }

        fun notice(context: Context) {
        }
    }

    object Update {
        const val UPDATE = "Update"
        const val USER_OPERATION = "\u7528\u6237\u884c\u4e3a"

        fun update(context: Context) {
        }

        fun skip(context: Context) {
        }
    }

    object Ads {
        const val ADS = "Ads"
        const val USER_OPERATION = "\u7528\u6237\u884c\u4e3a"

        fun viewAds(context: Context) {
        }

        fun dismiss(context: Context) {
        }
    }

    /**
     * Each call returns a new Properties with exactly one entry; for example, genProp("k", "v")
     * holds k=v.
     */
    fun genProp(key: String, value: String) = Properties().apply {
        setProperty(key, value)
    }
}
