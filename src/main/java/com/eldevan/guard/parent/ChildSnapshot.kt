/*
 * Turns one child's server record into a parent-side snapshot and the display lines built from it.
 * fromJson reads an optional status block, turns lastSeen and serverTime into an elapsed time, and
 * keeps admin, VPN and location flags null when the key is absent or null. The computed properties
 * compare the report's date with the phone's local date, so minutes from an earlier day show as
 * zero. warning picks a single message, checking never seen, then protection off, then offline.
 */
package com.eldevan.guard.parent

import android.content.Context
import android.text.format.DateUtils
import com.eldevan.guard.common.AppInfo
import com.eldevan.guard.common.Durations
import com.eldevan.guard.common.RulesData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/** A child's report. */
data class ChildSnapshot(
    val name: String,
    val rules: RulesData,
    val sinceLastSeenMs: Long?,
    val reportDate: String,
    val usedMinutes: Int,
    val topApps: List<Pair<String, Int>>,
    val serviceEnabled: Boolean,
    val usageAccess: Boolean,
    val adminActive: Boolean?,
    val vpnActive: Boolean?,
    val locationPermission: Boolean?,
    val apps: List<AppInfo>,
    val requests: List<PendingRequest> = emptyList(),
) {
    /**
     * A report dated yesterday gives 0 here, even though usedMinutes still holds yesterday's
     * total.
     */
    val usedToday: Int
        get() = if (reportDate == today()) usedMinutes else 0

    val neverSeen: Boolean get() = sinceLastSeenMs == null
    /**
     * A never-seen child is not offline, because null counts as 0. For example, 41 minutes since
     * last seen exceeds 40 and is offline.
     */
    val offline: Boolean get() = (sinceLastSeenMs ?: 0L) > OFFLINE_AFTER_MS

    /** Protection that should be on but is not. */
    val protectionOff: Boolean
        get() = !neverSeen && (!serviceEnabled || !usageAccess || adminActive == false ||
            (rules.safeBrowsing && vpnActive == false) ||
            (rules.locationSharing && locationPermission == false))

    /**
     * The limit is taken for the current time and today's local date, so it can differ from day to
     * day.
     */
    val todayLimit: Int
        get() = rules.limitToday(RulesData.now().first, today())

    fun appLabel(pkg: String): String = apps.firstOrNull { it.pkg == pkg }?.label ?: pkg

    fun usageLine(context: Context): String {
        val limit = todayLimit
        val used = Durations.format(context, usedToday)
        return if (limit > 0) context.getString(R.string.used_of_limit, used, Durations.format(context, limit))
        else context.getString(R.string.used_no_limit, used)
    }

    fun seenLine(context: Context): String {
        // A null elapsed time means the child never reported.
        val s = sinceLastSeenMs ?: return context.getString(R.string.never_seen)
        val now = System.currentTimeMillis()
        // Subtracting the elapsed time from now rebuilds an absolute time, which DateUtils renders
        // relative to now in whole-minute steps.
        return context.getString(R.string.last_seen,
            DateUtils.getRelativeTimeSpanString(now - s, now, DateUtils.MINUTE_IN_MILLIS))
    }

    /**
     * Only one warning is shown. protectionOff and offline are both false for a never-seen child,
     * and protection off outranks offline.
     */
    fun warning(context: Context): String? = when {
        neverSeen -> context.getString(R.string.warn_never_seen)
        protectionOff -> context.getString(R.string.warn_protection_off)
        offline -> context.getString(R.string.warn_offline)
        else -> null
    }

    companion object {
        /**
         * 40 minutes, which is 2,400,000 ms.
         */
        private const val OFFLINE_AFTER_MS = 40 * 60 * 1000L

        /** The device's local date in the server's yyyy-MM-dd form. */
        private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

        fun fromJson(o: JSONObject): ChildSnapshot {
            val status = o.optJSONObject("status")
            // A missing lastSeen or a lastSeen of 0 means never seen.
            val lastSeen = o.optLong("lastSeen", 0L)
            // The elapsed time uses the server's own clock for both ends. A negative difference is
            // clamped to 0.
            val serverTime = o.optLong("serverTime", System.currentTimeMillis())
            val topApps = status?.optJSONArray("topApps")
            // Each top app falls back to its package name when it has no label. A request without
            // an id makes getLong throw and fails the whole parse.
            return ChildSnapshot(
                name = o.optString("name"),
                rules = o.optJSONObject("rules")?.let(RulesData::fromJson) ?: RulesData(),
                sinceLastSeenMs = if (lastSeen > 0) (serverTime - lastSeen).coerceAtLeast(0) else null,
                reportDate = status?.optString("date") ?: "",
                usedMinutes = status?.optInt("usedMinutes") ?: 0,
                topApps = topApps?.let { arr ->
                    (0 until arr.length()).map { arr.getJSONObject(it) }
                        .map { it.optString("label", it.optString("pkg")) to it.optInt("minutes") }
                } ?: emptyList(),
                serviceEnabled = status?.optBoolean("serviceEnabled") ?: false,
                usageAccess = status?.optBoolean("usageAccess") ?: false,
                adminActive = status?.takeIf { it.has("adminActive") && !it.isNull("adminActive") }
                    ?.optBoolean("adminActive"),
                vpnActive = status?.takeIf { it.has("vpnActive") && !it.isNull("vpnActive") }
                    ?.optBoolean("vpnActive"),
                locationPermission = status?.takeIf { it.has("locationPermission") && !it.isNull("locationPermission") }
                    ?.optBoolean("locationPermission"),
                apps = AppInfo.listFromJson(o.optJSONArray("apps")),
                requests = o.optJSONArray("requests")?.let { arr ->
                    (0 until arr.length()).map { arr.getJSONObject(it) }
                        .map { PendingRequest(it.getLong("id"), it.optString("kind"), it.optString("taskId"),
                            it.optInt("minutes"), it.optString("reason")) }
                } ?: emptyList(),
            )
        }
    }
}
