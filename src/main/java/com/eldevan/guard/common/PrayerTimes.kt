/*
 * Computes the five daily prayer times for a date and location from the sun's position. forDay
 * shifts the Julian day by longitude and asks sun for declination and equation of time at an
 * approximate time of day. It turns the hour angle for each prayer's sun altitude into hours, then
 * shifts those by the zone offset and longitude into local minutes. Method supplies the Fajr and
 * Isha angles, or a fixed Isha delay after Maghrib, and nothing is kept between calls.
 */
package com.eldevan.guard.common

import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tan

/**
 * Local prayer-time calculation (the standard astronomical equations).
 *
 * Times are returned in the given zone, which defaults to the device's own.
 */
object PrayerTimes {
    const val FAJR = 0
    const val DHUHR = 1
    const val ASR = 2
    const val MAGHRIB = 3
    const val ISHA = 4

    enum class Method(
        val key: String, val fajrAngle: Double, val ishaAngle: Double, val ishaMinutes: Int
    ) {
        UMM_AL_QURA("umm_al_qura", 18.5, 0.0, 90),
        EGYPT("egypt", 19.5, 17.5, 0),
        MWL("mwl", 18.0, 17.0, 0),
        KUWAIT("kuwait", 18.0, 17.5, 0),
        QATAR("qatar", 18.0, 0.0, 90),
        DUBAI("dubai", 18.2, 18.2, 0),
        KARACHI("karachi", 18.0, 18.0, 0);

        companion object {
            /**
             * Unknown keys fall back to UMM_AL_QURA rather than failing.
             */
            fun of(key: String) = values().firstOrNull { it.key == key } ?: UMM_AL_QURA
        }
    }

    /** Five prayer times as minutes-after-midnight (local, per [zone]) in FAJR..ISHA order; -1 where undefined. */
    fun forDay(
        date: LocalDate, lat: Double, lng: Double, method: Method,
        zone: ZoneId = ZoneId.systemDefault(), ramadan: Boolean = false
    ): IntArray {
        // The zone offset at local noon, in hours (+03:00 gives 3.0), is applied to all five
        // times.
        val tz = zone.rules.getOffset(date.atTime(12, 0).atZone(zone).toInstant()).totalSeconds / 3600.0
        val j = julian(date.year, date.monthValue, date.dayOfMonth) - lng / 360.0
        // The fourth argument is the approximate time of day, as a fraction of a day, at which the
        // sun is evaluated: 5.0 / 24.0 is about 05:00.
        val fajr = sunAngleTime(j, lat, method.fajrAngle, 5.0 / 24.0, true)
        val dhuhr = midDay(j, 12.0 / 24.0)
        val asr = asrTime(j, lat, 13.0 / 24.0)
        val maghrib = sunAngleTime(j, lat, 0.833, 18.0 / 24.0, false)
        val isha = when {
            // In Ramadan, Umm al-Qura's Isha is 120 minutes after Maghrib instead of its usual 90.
            method == Method.UMM_AL_QURA && ramadan -> maghrib + 120.0 / 60.0
            method.ishaMinutes > 0 -> maghrib + method.ishaMinutes / 60.0
            else -> sunAngleTime(j, lat, method.ishaAngle, 18.0 / 24.0, false)
        }
        // NaN becomes -1. Other times are wrapped into 0..1439 minutes, so 24.5 hours gives 30.
        return doubleArrayOf(fajr, dhuhr, asr, maghrib, isha).map { t ->
            if (t.isNaN()) -1 else Math.floorMod(((t + tz - lng / 15.0) * 60.0).roundToInt(), 1440)
        }.toIntArray()
    }

    private fun midDay(j: Double, t: Double) =
        fix24(12.0 - sun(j + t).second)

    private fun sunAngleTime(j: Double, lat: Double, angle: Double, t: Double, rising: Boolean): Double {
        val decl = sun(j + t).first
        val noon = fix24(12.0 - sun(j + t).second)
        val cosH = (-sin(rad(angle)) - sin(rad(decl)) * sin(rad(lat))) /
            (cos(rad(decl)) * cos(rad(lat)))
        // Outside -1..1 the sun never reaches that altitude that day, so the time is undefined.
        if (cosH < -1 || cosH > 1) return Double.NaN
        // The hour angle runs at 15 degrees per hour. For example, acos(0) is 90 degrees, which is
        // 6 hours from noon.
        val h = deg(acos(cosH)) / 15.0
        return noon + if (rising) -h else h
    }

    private fun asrTime(j: Double, lat: Double, t: Double): Double {
        val decl = sun(j + t).first
        // The Asr altitude is atan(1 / (1 + tan|lat - decl|)), negated to fit sunAngleTime's
        // below-horizon sign. When lat equals decl this gives -45.
        val arc = -deg(atan(1.0 / (1 + tan(rad(abs(lat - decl))))))
        return sunAngleTime(j, lat, arc, t, false)
    }

    /**
     * Returns the sun's declination in degrees and the equation of time in hours, counted from the
     * J2000 epoch.
     */
    private fun sun(jd: Double): Pair<Double, Double> {
        val d = jd - 2451545.0
        val g = fix360(357.529 + 0.98560028 * d)
        val q = fix360(280.459 + 0.98564736 * d)
        val l = fix360(q + 1.915 * sin(rad(g)) + 0.020 * sin(rad(2 * g)))
        val e = 23.439 - 0.00000036 * d
        val ra = deg(atan2(cos(rad(e)) * sin(rad(l)), cos(rad(l))))
        val decl = deg(asin(sin(rad(e)) * sin(rad(l))))
        val eqt = q / 15.0 - fix24(ra / 15.0)
        return decl to eqt
    }

    private fun julian(year: Int, month: Int, day: Int): Double {
        // January and February count as months 13 and 14 of the previous year.
        val y = if (month <= 2) year - 1 else year
        val m = if (month <= 2) month + 12 else month
        val a = floor(y / 100.0)
        val b = 2 - a + floor(a / 4.0)
        return floor(365.25 * (y + 4716)) + floor(30.6001 * (m + 1)) + day + b - 1524.5
    }

    private fun fix24(v: Double) = fixN(v, 24.0)
    private fun fix360(v: Double) = fixN(v, 360.0)
    /**
     * Wraps into [0, b) even for negative input: fixN(-30, 360) is 330.
     */
    private fun fixN(a: Double, b: Double) = a - b * floor(a / b)
    private fun rad(d: Double) = Math.toRadians(d)
    private fun deg(r: Double) = Math.toDegrees(r)
}
