package com.eldevan.guard.common

import com.eldevan.guard.common.PrayerTimes.Method
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {

    @Test
    fun weekendLimitAndSameDayBonus() {
        val r = RulesData(dailyLimitMinutes = 120, weekendLimitMinutes = 180, weekendDays = setOf(5, 6),
            bonusDate = "2024-05-01", bonusMinutes = 30)
        assertEquals(listOf(120, 180, 180), listOf(0, 5, 6).map(r::limitFor))
        assertEquals(150, r.limitToday(0, "2024-05-01"))
        assertEquals(210, r.limitToday(5, "2024-05-01"))
        assertEquals(120, r.limitToday(0, "2024-05-02"))
        assertEquals(0, r.copy(dailyLimitMinutes = 0).limitToday(0, "2024-05-01"))
    }

    @Test
    fun windowsWrapMidnight() {
        val r = RulesData(bedtimeStart = 21 * 60, bedtimeEnd = 7 * 60, studyEnabled = true, studyStart = 22 * 60, studyEnd = 60)
        assertEquals(listOf(false, true, true, true, false),
            listOf(20 * 60 + 59, 21 * 60, 23 * 60, 6 * 60 + 59, 7 * 60).map(r::isBedtime))
        assertFalse(r.copy(bedtimeEnabled = false).isBedtime(23 * 60))
        assertFalse(r.copy(bedtimeEnd = 21 * 60).isBedtime(21 * 60))
        assertTrue(r.isStudyTime(1, 30))
        assertFalse(r.isStudyTime(1, 60))
        assertFalse(r.isStudyTime(5, 23 * 60))
        assertFalse(r.copy(studyEnabled = false).isStudyTime(1, 23 * 60))
    }

    @Test
    fun prayerWindowsSkipMissingTimesAndWrap() {
        val r = RulesData(prayer = PrayerSettings(enabled = true, minutes = 20, place = "Riyadh"))
        val times = intArrayOf(-1, 720, -1, 1070, 1430)
        assertEquals(listOf(4, 1, 4, -1, -1, -1), listOf(5, 739, 1435, 740, 10, 719).map { r.prayerAt(times, it) })
        assertEquals(-1, r.copy(prayer = r.prayer.copy(place = "")).prayerAt(times, 730))
    }

    @Test
    fun rulesSurviveJson() {
        val r = RulesData(1, 2, setOf(0, 3), false, 3, 4, true, 5, 6, setOf("a.b"), setOf("e.d"), mapOf("g.h" to 30),
            false, listOf("n.p"), false, true, true, true, false, false, setOf("bad.com"), setOf("ok.com"),
            listOf(Place("p1", "Home", 24.5, 46.5, 150)), listOf(TaskItem("t1", "Read", 20)), "2024-05-01", 45,
            true, "salt", "hash", true, true, "+966", 7L, 8L, PrayerSettings(true, 10, "mwl", "Riyadh", 24.7, 46.7))
        val json = JSONObject(r.toJson().toString())
        assertEquals(45, json.getJSONObject("bonus").getInt("minutes"))
        assertEquals(r, RulesData.fromJson(json))
        assertEquals(RulesData(), RulesData.fromJson(JSONObject()))
    }

    @Test
    fun prayerTimesForRiyadh() {
        val date = LocalDate.of(2024, 11, 3)
        val t = PrayerTimes.forDay(date, 24.7136, 46.6753, Method.UMM_AL_QURA, ZoneId.of("Asia/Riyadh"))
        assertTrue(t.toList().zipWithNext().all { (a, b) -> a in 0 until b })
        // Local solar noon: 12:00 + 3 h (zone) - lng / 15 h - the equation of time (16.4 min on 3 November).
        assertTrue(abs(t[PrayerTimes.DHUHR] - (15 * 60 - 46.6753 * 4 - 16.4)) < 2)
        assertEquals(90, t[PrayerTimes.ISHA] - t[PrayerTimes.MAGHRIB])
        val ramadan = PrayerTimes.forDay(date, 24.7136, 46.6753, Method.UMM_AL_QURA, ZoneId.of("Asia/Riyadh"), true)
        assertEquals(120, ramadan[PrayerTimes.ISHA] - ramadan[PrayerTimes.MAGHRIB])

        // At 65°N in midsummer the sun never sinks 17-18° below the horizon.
        val north = PrayerTimes.forDay(LocalDate.of(2024, 6, 21), 65.0, 22.0, Method.MWL, ZoneId.of("Europe/Stockholm"))
        assertEquals(listOf(-1, -1), listOf(north[PrayerTimes.FAJR], north[PrayerTimes.ISHA]))
        assertTrue(north[PrayerTimes.MAGHRIB] > north[PrayerTimes.DHUHR])
    }
}
