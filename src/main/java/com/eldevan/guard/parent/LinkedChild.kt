/*
 * Stores what the parent phone keeps for one linked child and round-trips it through JSON.
 * fromJson throws if deviceId, token or serverUrl is missing, but a missing name becomes empty.
 */
package com.eldevan.guard.parent

import com.eldevan.guard.common.ApiClient
import org.json.JSONObject

/** A child linked to this parent phone. */
data class LinkedChild(val deviceId: String, val token: String, val name: String, val serverUrl: String) {
    /**
     * Each call builds a new client from the stored URL and token.
     */
    fun api(): ApiClient = ApiClient(serverUrl, token)

    fun toJson(): JSONObject = JSONObject()
        .put("deviceId", deviceId).put("token", token).put("name", name).put("serverUrl", serverUrl)

    companion object {
        fun fromJson(o: JSONObject) = LinkedChild(
            o.getString("deviceId"), o.getString("token"), o.optString("name"), o.getString("serverUrl"))
    }
}
