/*
 * Serializable named semester course table; create takes the name first and passes it into the
 * constructor's table, name, semester order.
 */
package com.lorrito.xiaoyadroid.assistants.education.models

import kotlinx.serialization.Serializable

@Serializable
data class TableCourses(
    val table: List<TableCourse>,
    val name: String,
    val semester: String,
) {

    companion object {

        fun create(name: String, table: List<TableCourse>, semester: String): TableCourses {
            return TableCourses(table, name, semester)
        }
    }
}
