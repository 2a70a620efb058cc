package com.eldevan.guard.common

import org.json.JSONArray

/** An app installed on the child's phone. */
data class AppInfo(val pkg: String, val label: String) {
    companion object {
        // A null array gives an empty list; a missing label shows the package name.
        fun listFromJson(array: JSONArray?): List<AppInfo> =
            if (array == null) emptyList()
            else (0 until array.length()).map { array.getJSONObject(it) }.map {
                AppInfo(it.optString("pkg"), it.optString("label", it.optString("pkg")))
            }
    }
}
