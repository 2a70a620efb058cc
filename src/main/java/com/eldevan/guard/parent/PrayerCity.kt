package com.eldevan.guard.parent

import com.eldevan.guard.common.PrayerTimes

/** مدينة بإحداثياتها (lat,lng) وطريقة حساب أوقات الصلاة فيها. */
data class PrayerCity(
    val name: String,
    val lat: Double,
    val lng: Double,
    val method: PrayerTimes.Method
)
