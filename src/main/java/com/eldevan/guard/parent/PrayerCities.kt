/*
 * Holds a fixed list of cities, each paired with coordinates and a prayer time calculation method
 * from PrayerTimes.Method. Entries are grouped under Saudi, Gulf and other headings, but the
 * method is set per entry, not per heading.
 */
package com.eldevan.guard.parent

import com.eldevan.guard.common.PrayerTimes.Method

/** مدن جاهزة مع طريقة حساب أوقات الصلاة المعتمدة لكل منها. */
object PrayerCities {
    /**
     * There are 31 entries, 12 Saudi, 6 Gulf and 13 others, in declaration order. Latitude is
     * north-positive and longitude east-positive, so Rabat's -6.8416 lies west of Greenwich.
     * Manama and Sanaa use UMM_AL_QURA although they are outside the Saudi group, Muscat uses
     * KARACHI, and Abu Dhabi shares DUBAI with Dubai. The Riyadh coordinates equal
     * PlacesActivity's default map centre.
     */
    val all = listOf(
        // السعودية (أم القرى)
        PrayerCity("مكة المكرمة", 21.4225, 39.8262, Method.UMM_AL_QURA),
        PrayerCity("المدينة المنورة", 24.4672, 39.6111, Method.UMM_AL_QURA),
        PrayerCity("الرياض", 24.7136, 46.6753, Method.UMM_AL_QURA),
        PrayerCity("جدة", 21.5433, 39.1728, Method.UMM_AL_QURA),
        PrayerCity("الدمام", 26.4207, 50.0888, Method.UMM_AL_QURA),
        PrayerCity("الطائف", 21.2703, 40.4158, Method.UMM_AL_QURA),
        PrayerCity("بريدة", 26.3260, 43.9750, Method.UMM_AL_QURA),
        PrayerCity("حائل", 27.5114, 41.7208, Method.UMM_AL_QURA),
        PrayerCity("تبوك", 28.3835, 36.5662, Method.UMM_AL_QURA),
        PrayerCity("أبها", 18.2164, 42.5053, Method.UMM_AL_QURA),
        PrayerCity("جازان", 16.8892, 42.5511, Method.UMM_AL_QURA),
        PrayerCity("نجران", 17.5656, 44.2289, Method.UMM_AL_QURA),
        // الخليج
        PrayerCity("الكويت", 29.3759, 47.9774, Method.KUWAIT),
        PrayerCity("الدوحة", 25.2854, 51.5310, Method.QATAR),
        PrayerCity("دبي", 25.2048, 55.2708, Method.DUBAI),
        PrayerCity("أبوظبي", 24.4539, 54.3773, Method.DUBAI),
        PrayerCity("المنامة", 26.2285, 50.5860, Method.UMM_AL_QURA),
        PrayerCity("مسقط", 23.5880, 58.3829, Method.KARACHI),
        // غيرها
        PrayerCity("صنعاء", 15.3694, 44.1910, Method.UMM_AL_QURA),
        PrayerCity("عمّان", 31.9539, 35.9106, Method.KARACHI),
        PrayerCity("القدس", 31.7683, 35.2137, Method.KARACHI),
        PrayerCity("دمشق", 33.5138, 36.2765, Method.KARACHI),
        PrayerCity("بيروت", 33.8938, 35.5018, Method.MWL),
        PrayerCity("بغداد", 33.3152, 44.3661, Method.MWL),
        PrayerCity("القاهرة", 30.0444, 31.2357, Method.EGYPT),
        PrayerCity("الإسكندرية", 31.2001, 29.9187, Method.EGYPT),
        PrayerCity("الخرطوم", 15.5007, 32.5599, Method.EGYPT),
        PrayerCity("طرابلس", 32.8872, 13.1913, Method.MWL),
        PrayerCity("تونس", 36.8065, 10.1815, Method.MWL),
        PrayerCity("الجزائر", 36.7538, 3.0588, Method.MWL),
        PrayerCity("الرباط", 34.0209, -6.8416, Method.MWL)
    )
}
