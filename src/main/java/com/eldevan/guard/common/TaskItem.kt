/*
 * Holds a task's id, title and length in minutes, and converts it to and from JSON.
 */
package com.eldevan.guard.common

import org.json.JSONObject

data class TaskItem(val id: String, val title: String, val minutes: Int) {
    fun toJson(): JSONObject = JSONObject().put("id", id).put("title", title).put("minutes", minutes)

    companion object {
        // Missing id and title read as empty, and missing minutes default to 15.
        fun fromJson(o: JSONObject) = TaskItem(
            id = o.optString("id"), title = o.optString("title"), minutes = o.optInt("minutes", 15)
        )
    }
}
