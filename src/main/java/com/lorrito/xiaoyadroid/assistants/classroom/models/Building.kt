/*
 * Identifies a building by id and display name; rooms compare buildings by both.
 */
package com.lorrito.xiaoyadroid.assistants.classroom.models

data class Building(val id: String, val name: String)
