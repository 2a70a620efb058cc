package com.eldevan.guard.parent

import android.content.Context
import com.eldevan.guard.common.ApiClient
import com.eldevan.guard.common.ApiException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Email-account plumbing: request a code, verify it, pull the device list,
 * and sign out.
 */
object Account {
    fun requestCode(server: String, email: String) {
        ApiClient(server).post("/api/account/request-code", JSONObject().put("email", email))
    }

    /**
     * Verifies the code, stores the session, and merges the account's devices
     * into local storage. Devices already linked locally for this server have
     * their tokens sent to the server to be attached to the account.
     */
    fun verify(context: Context, server: String, email: String, code: String) {
        val prefs = Prefs(context)
        val api = ApiClient(server)
        val r = api.post(
            "/api/account/verify", JSONObject().put("email", email).put("code", code)
        )
        // merge reads serverUrl to pick this server's devices, and api(prefs) sends sessionToken,
        // so both are set first.
        prefs.serverUrl = server
        prefs.sessionToken = r.getString("sessionToken")
        prefs.accountEmail = r.optString("email", email)

        // Taken before merge, so the locally held tokens are sent rather than ones merge may
        // replace.
        val existing = prefs.children.filter { it.serverUrl == server }
        // Keeping unlisted devices lets local links survive until attach runs.
        merge(prefs, r.optJSONArray("children"), keepUnlisted = true)

        if (existing.isNotEmpty()) {
            // A failed attach is ignored and sign-in still completes.
            runCatching {
                api(prefs).post(
                    "/api/account/attach",
                    JSONObject().put("tokens", JSONArray(existing.map { it.token }))
                )
            }
        }
        // With keepUnlisted false, any device on this server the account still does not list is
        // dropped here.
        refresh(context)
    }

    /** Re-pulls the account's devices. Signs out locally if the server answers 401. */
    fun refresh(context: Context) {
        val prefs = Prefs(context)
        if (!prefs.signedIn) return
        // Errors other than 401 leave local state unchanged. Exceptions that are not ApiException
        // propagate.
        val r = try {
            api(prefs).get("/api/account/children")
        } catch (e: ApiException) {
            if (e.code == 401) signOutLocally(prefs)
            return
        }
        merge(prefs, r.optJSONArray("children"), keepUnlisted = false)
    }

    fun signOut(context: Context) {
        val prefs = Prefs(context)
        // A failed logout call is ignored, so the local sign-out always happens.
        runCatching { api(prefs).post("/api/account/logout") }
        signOutLocally(prefs)
    }

    private fun signOutLocally(prefs: Prefs) {
        // Drop the devices linked through the current server.
        val server = prefs.serverUrl
        // This also removes devices on this server that were linked before signing in.
        prefs.children.filter { it.serverUrl == server }.forEach {
            prefs.remove(it.deviceId)
        }
        prefs.sessionToken = null
        prefs.accountEmail = null
    }

    private fun api(prefs: Prefs) = ApiClient(prefs.serverUrl, prefs.sessionToken)

    /**
     * Applies the server's device list into local storage:
     * - device with a token → stored with that token;
     * - device without a token → keep its local entry, take the account name;
     * - keepUnlisted → devices linked locally but missing from the account's
     *   list are kept; otherwise dropped.
     */
    private fun merge(prefs: Prefs, list: JSONArray?, keepUnlisted: Boolean) {
        // A null list leaves storage untouched.
        list ?: return
        val server = prefs.serverUrl
        val all = prefs.children
        val fromOtherServers = all.filterNot { it.serverUrl == server }
        val sameServer = all.filter { it.serverUrl == server }
        val local = sameServer.associateBy { it.deviceId }

        val merged = mutableListOf<LinkedChild>()
        for (i in 0 until list.length()) {
            val o = list.getJSONObject(i)
            val id = o.getString("deviceId")
            val name = o.optString("name")
            // A JSON null or blank token counts as no token.
            if (!o.isNull("token") && o.optString("token").isNotBlank()) {
                // Events up to lastEventId count as already shown.
                prefs.markEventShown(id, o.optLong("lastEventId", 0))
                merged += LinkedChild(id, o.optString("token"), name, server)
            } else {
                // A tokenless device that is unknown locally is skipped, and a missing name
                // becomes "".
                local[id]?.let { merged += it.copy(name = name) }
            }
        }
        if (keepUnlisted) {
            val onAccount = merged.map { it.deviceId }.toSet()
            merged += sameServer.filterNot { it.deviceId in onAccount }
        }
        // Devices from other servers are kept as they were, ahead of this server's.
        prefs.children = fromOtherServers + merged
    }
}
