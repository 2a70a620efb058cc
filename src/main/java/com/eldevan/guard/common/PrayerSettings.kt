package com.eldevan.guard.common

import org.json.JSONObject

/** The prayer lock: [minutes] locked from each prayer time at [place]. */
data class PrayerSettings(
    val enabled: Boolean = false,
    val minutes: Int = 15,
    val method: String = PrayerTimes.Method.UMM_AL_QURA.key,
    val place: String = "",
    val lat: Double = 0.0,
    val lng: Double = 0.0,
) {
    /** On only with a place, since no times can be computed without one. */
    val active: Boolean get() = enabled && place.isNotEmpty()

    fun toJson(): JSONObject = JSONObject()
        .put("enabled", enabled).put("minutes", minutes).put("method", method)
        .put("place", place).put("lat", lat).put("lng", lng)

    companion object {
        fun fromJson(o: JSONObject): PrayerSettings {
            val d = PrayerSettings()
            return PrayerSettings(
                enabled = o.optBoolean("enabled", d.enabled),
                minutes = o.optInt("minutes", d.minutes),
                method = o.optString("method", d.method),
                place = o.optString("place", d.place),
                lat = o.optDouble("lat", d.lat),
                lng = o.optDouble("lng", d.lng),
            )
        }
    }
}
