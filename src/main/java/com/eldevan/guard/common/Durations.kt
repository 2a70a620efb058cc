package com.eldevan.guard.common

import android.content.Context

/** Durations for display: minutes alone under an hour, else hours and minutes. */
object Durations {
    fun format(context: Context, minutes: Int): String =
        if (minutes < 60) context.getString(R.string.fg_duration_m, minutes)
        else context.getString(R.string.fg_duration_hm, minutes / 60, minutes % 60)
}
