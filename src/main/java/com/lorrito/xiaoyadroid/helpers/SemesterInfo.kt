/*
 * Semester name and start-date text, both empty when fetching fails.
 */
package com.lorrito.xiaoyadroid.helpers

data class SemesterInfo(val name: String, val startDate: String)
