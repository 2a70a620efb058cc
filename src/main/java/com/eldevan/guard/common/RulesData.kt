/*
 * Holds one family's screen-time, app, web, location, prayer and lock settings as an immutable
 * value, and answers time questions about it using a day of week (0 = Sunday) and a minute of day
 * (0..1439). The time checks isBedtime, isStudyTime and prayerAt all go through inWindow, which
 * treats a start later than its end as a window that crosses midnight. toJson and fromJson convert
 * the value to and from a JSON object. Callers usually get the day and minute from now() and pass
 * them into the check methods.
 */
package com.eldevan.guard.common

import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The complete set of family rules.
 *
 * Any field added here must also be added to [toJson] and [fromJson].
 */
data class RulesData(
    val dailyLimitMinutes: Int = 120,
    val weekendLimitMinutes: Int = 180,
    val weekendDays: Set<Int> = setOf(5, 6),   // 0=Sun .. 6=Sat
    val bedtimeEnabled: Boolean = true,
    val bedtimeStart: Int = 21 * 60,           // minutes past midnight
    val bedtimeEnd: Int = 7 * 60,
    val studyEnabled: Boolean = false,
    val studyStart: Int = 16 * 60,
    val studyEnd: Int = 18 * 60,
    val blockedApps: Set<String> = emptySet(),
    val educationalApps: Set<String> = emptySet(),
    val appLimits: Map<String, Int> = emptyMap(),
    val approveNewApps: Boolean = true,
    val pendingApps: List<String> = emptyList(),
    val safeBrowsing: Boolean = true,
    val locationSharing: Boolean = false,
    val locationAuto: Boolean = false,
    val locationHistory: Boolean = false,
    val safeSearch: Boolean = true,
    val youtubeRestricted: Boolean = true,
    val blockedSites: Set<String> = emptySet(),
    val allowedSites: Set<String> = emptySet(),
    val places: List<Place> = emptyList(),
    val tasks: List<TaskItem> = emptyList(),
    val bonusDate: String = "",
    val bonusMinutes: Int = 0,
    val settingsLock: Boolean = false,
    val pinSalt: String = "",
    val pinHash: String = "",
    val callLog: Boolean = false,
    val browsingHistory: Boolean = false,
    val parentPhone: String = "",
    val passUntil: Long = 0,
    val pauseUntil: Long = 0,
    val prayer: PrayerSettings = PrayerSettings(),
) {
    /** Today's usage allowance, honouring a same-day bonus. */
    fun limitToday(dayOfWeek: Int, date: String): Int {
        // Uses the weekend limit when the day is in weekendDays, otherwise the daily limit.
        val base = limitFor(dayOfWeek)
        // The bonus is added only when the base is above zero and the date string matches
        // bonusDate exactly, so a zero base stays zero. Example: a weekday base of 120 with
        // bonusMinutes 30 and a matching date gives 150, while any other date gives 120.
        return if (base > 0 && date == bonusDate) base + bonusMinutes else base
    }

    /** Baseline daily allowance in minutes (weekend limit on weekend days). */
    fun limitFor(dayOfWeek: Int): Int =
        if (dayOfWeek in weekendDays) weekendLimitMinutes else dailyLimitMinutes

    /**
     * True when any web-filtering rule is on: category blocking, SafeSearch,
     * YouTube restriction, the browsing log, or a blocked site.
     */
    val needsFilter: Boolean
        get() = safeBrowsing || safeSearch || youtubeRestricted ||
            blockedSites.isNotEmpty() || browsingHistory

    /**
     * Membership uses the same 0 = Sunday numbering as now(), so the default set {5, 6} means
     * Friday and Saturday.
     */
    fun isWeekend(dayOfWeek: Int) = dayOfWeek in weekendDays

    /**
     * With the default 1260 to 420 window, minute 1380 (23:00) and minute 300 (05:00) are bedtime,
     * but minute 600 (10:00) is not.
     */
    fun isBedtime(minuteOfDay: Int) =
        bedtimeEnabled && inWindow(minuteOfDay, bedtimeStart, bedtimeEnd)

    fun isStudyTime(dayOfWeek: Int, minuteOfDay: Int): Boolean {
        // Weekend days are never study time, whatever the window says.
        if (!studyEnabled || isWeekend(dayOfWeek)) return false
        return inWindow(minuteOfDay, studyStart, studyEnd)
    }

    /**
     * Index of the prayer window containing [minuteOfDay], or -1 when the
     * lock is off or no window is open.  Negative entries in [times] are
     * skipped.
     */
    fun prayerAt(times: IntArray, minuteOfDay: Int): Int {
        // The prayer lock's active flag is checked first, so no window matches while it is off.
        if (!prayer.active) return -1
        for (index in times.indices) {
            val start = times[index]
            if (start < 0) continue
            // The end wraps past midnight with modulo 1440. For example, start 1430 with 20
            // minutes gives end 10, so inWindow treats it as a wrapped window. A length of 0 or
            // 1440 makes start equal end, and that window never matches.
            val end = (start + prayer.minutes) % 1440
            // The first matching index wins if windows overlap.
            if (inWindow(minuteOfDay, start, end)) return index
        }
        return -1
    }

    /**
     * [start, end) in minutes past midnight.  A start that is later than
     * the end means the window wraps midnight (bedtime 21:00 -> 07:00).
     */
    private fun inWindow(minute: Int, start: Int, end: Int): Boolean {
        // Equal bounds mean an empty window, not a full day.
        if (start == end) return false
        // The end is exclusive: with 960 to 1080, minute 1079 is inside and 1080 is not.
        if (start < end) return minute in start until end
        // For a wrapped window, a minute matches if it is on or after start, or before end.
        return minute >= start || minute < end
    }

    /**
     * weekendDays is written sorted so the same set always gives the same array order. The bonus
     * fields are nested under a "bonus" object, and fromJson reads them back from that object.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("dailyLimitMinutes", dailyLimitMinutes)
        .put("weekendLimitMinutes", weekendLimitMinutes)
        .put("weekendDays", JSONArray(weekendDays.sorted()))
        .put("bedtimeEnabled", bedtimeEnabled)
        .put("bedtimeStart", bedtimeStart)
        .put("bedtimeEnd", bedtimeEnd)
        .put("studyEnabled", studyEnabled)
        .put("studyStart", studyStart)
        .put("studyEnd", studyEnd)
        .put("blockedApps", JSONArray(blockedApps.toList()))
        .put("educationalApps", JSONArray(educationalApps.toList()))
        .put("appLimits", JSONObject(appLimits))
        .put("approveNewApps", approveNewApps)
        .put("pendingApps", JSONArray(pendingApps))
        .put("safeBrowsing", safeBrowsing)
        .put("locationSharing", locationSharing)
        .put("locationAuto", locationAuto)
        .put("locationHistory", locationHistory)
        .put("safeSearch", safeSearch)
        .put("youtubeRestricted", youtubeRestricted)
        .put("blockedSites", JSONArray(blockedSites.toList()))
        .put("allowedSites", JSONArray(allowedSites.toList()))
        .put("places", JSONArray(places.map { it.toJson() }))
        .put("tasks", JSONArray(tasks.map { it.toJson() }))
        .put("bonus", JSONObject().put("date", bonusDate).put("minutes", bonusMinutes))
        .put("settingsLock", settingsLock)
        .put("pinSalt", pinSalt)
        .put("pinHash", pinHash)
        .put("callLog", callLog)
        .put("browsingHistory", browsingHistory)
        .put("parentPhone", parentPhone)
        .put("passUntil", passUntil)
        .put("pauseUntil", pauseUntil)
        .put("prayer", prayer.toJson())

    /**
     * Holds the JSON reader and helpers that don't need an instance.
     */
    companion object {
        // A missing key falls back to the value in a default RulesData, so older or partial JSON
        // still loads. Sets, lists and maps fall back to empty. An element of the wrong type makes
        // the matching get call throw.
        fun fromJson(o: JSONObject): RulesData {
            // A fresh default instance supplies the fallback for each optional scalar.
            val d = RulesData()
            // A non-numeric value inside appLimits becomes 0 through optInt. Duplicate strings in
            // array fields collapse when the code converts them to sets. If the "bonus" object is
            // missing, the bonus date and minutes come out as an empty string and 0.
            return RulesData(
                dailyLimitMinutes = o.optInt("dailyLimitMinutes", d.dailyLimitMinutes),
                weekendLimitMinutes = o.optInt("weekendLimitMinutes", d.weekendLimitMinutes),
                weekendDays = o.optJSONArray("weekendDays")?.let { a ->
                    (0 until a.length()).map { a.getInt(it) }.toSet()
                } ?: d.weekendDays,
                bedtimeEnabled = o.optBoolean("bedtimeEnabled", d.bedtimeEnabled),
                bedtimeStart = o.optInt("bedtimeStart", d.bedtimeStart),
                bedtimeEnd = o.optInt("bedtimeEnd", d.bedtimeEnd),
                studyEnabled = o.optBoolean("studyEnabled", d.studyEnabled),
                studyStart = o.optInt("studyStart", d.studyStart),
                studyEnd = o.optInt("studyEnd", d.studyEnd),
                blockedApps = strings(o.optJSONArray("blockedApps")).toSet(),
                educationalApps = strings(o.optJSONArray("educationalApps")).toSet(),
                appLimits = o.optJSONObject("appLimits")?.let { limits ->
                    limits.keys().asSequence().associateWith { limits.optInt(it) }
                } ?: emptyMap(),
                approveNewApps = o.optBoolean("approveNewApps", d.approveNewApps),
                pendingApps = strings(o.optJSONArray("pendingApps")),
                safeBrowsing = o.optBoolean("safeBrowsing", d.safeBrowsing),
                locationSharing = o.optBoolean("locationSharing", d.locationSharing),
                locationAuto = o.optBoolean("locationAuto", d.locationAuto),
                locationHistory = o.optBoolean("locationHistory", d.locationHistory),
                safeSearch = o.optBoolean("safeSearch", d.safeSearch),
                youtubeRestricted = o.optBoolean("youtubeRestricted", d.youtubeRestricted),
                blockedSites = strings(o.optJSONArray("blockedSites")).toSet(),
                allowedSites = strings(o.optJSONArray("allowedSites")).toSet(),
                places = o.optJSONArray("places")?.let { a ->
                    (0 until a.length()).map { Place.fromJson(a.getJSONObject(it)) }
                } ?: emptyList(),
                tasks = o.optJSONArray("tasks")?.let { a ->
                    (0 until a.length()).map { TaskItem.fromJson(a.getJSONObject(it)) }
                } ?: emptyList(),
                bonusDate = o.optJSONObject("bonus")?.optString("date").orEmpty(),
                bonusMinutes = o.optJSONObject("bonus")?.optInt("minutes") ?: 0,
                settingsLock = o.optBoolean("settingsLock", false),
                pinSalt = o.optString("pinSalt"),
                pinHash = o.optString("pinHash"),
                callLog = o.optBoolean("callLog", false),
                browsingHistory = o.optBoolean("browsingHistory", false),
                parentPhone = o.optString("parentPhone", d.parentPhone),
                passUntil = o.optLong("passUntil", d.passUntil),
                pauseUntil = o.optLong("pauseUntil", d.pauseUntil),
                prayer = o.optJSONObject("prayer")?.let(PrayerSettings::fromJson)
                    ?: d.prayer,
            )
        }

        // A null array gives an empty list, so callers never have to check for absence.
        private fun strings(array: JSONArray?): List<String> =
            if (array == null) emptyList()
            else (0 until array.length()).map { array.getString(it) }

        /**
         * Current (day of week, 0 = Sunday; minute of day) read from
         * [calendar], which can be injected for testing.
         */
        fun now(calendar: Calendar = Calendar.getInstance()): Pair<Int, Int> {
            // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Subtracting 1 moves it
            // onto the 0 = Sunday scale used by weekendDays.
            val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1
            // The minute of day uses the 24-hour field. For example, 14:35 gives 14 * 60 + 35 =
            // 875.
            val minuteOfDay = calendar.get(Calendar.HOUR_OF_DAY) * 60 +
                calendar.get(Calendar.MINUTE)
            return dayOfWeek to minuteOfDay
        }

        // Splits the minutes into hours and minutes with zero padding, so 1260 gives "21:00" and
        // 425 gives "07:05". The default locale can change which digits are printed.
        fun formatTime(minutesOfDay: Int): String =
            "%02d:%02d".format(Locale.getDefault(), minutesOfDay / 60, minutesOfDay % 60)
    }
}
