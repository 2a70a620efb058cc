/*
 * Loads 60 days of a linked child's usage history once, then builds a 7- or 30-day report from it.
 * Two buttons switch between the periods without fetching again. onCreate finds the child from the
 * intent's device id and fetches history in the background. It parses the result into a map keyed
 * by date. show rebuilds the total, the trend against the preceding period, the daily average, the
 * per-day bars and the top apps from that map. childName is set before the first show call so
 * titles can use it.
 */
package com.eldevan.guard.parent

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.eldevan.guard.common.Bg
import com.eldevan.guard.common.Durations
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import org.json.JSONObject

/** تقرير أسبوعي / شهري لطفل مرتبط: إجمالي + منحنى يومي + مقارنة + أكثر التطبيقات. */
class ReportActivity : AppCompatActivity() {

    private var childName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)

        val deviceId = intent.getStringExtra(ChildActivity.EXTRA_DEVICE_ID)
        val child = deviceId?.let { Prefs(this).child(it) }
        // A missing or unknown device id closes the screen before any request is made.
        if (child == null) { finish(); return }
        childName = child.name

        val pb = findViewById<ProgressBar>(R.id.pbLoading)
        // Sixty days covers a 30-day report plus the 30 days it is compared against.
        Bg.run({ child.api().get("/api/parent/history?days=60") }) { result ->
            if (isDestroyed) return@run
            pb.visibility = View.GONE
            result.onSuccess { res ->
                val byDate = parse(res)
                findViewById<View>(R.id.btnWeek).setOnClickListener { show(byDate, 7) }
                findViewById<View>(R.id.btnMonth).setOnClickListener { show(byDate, 30) }
                // The first period comes from EXTRA_DAYS and defaults to 7. Any other value gets
                // the monthly title and total strings but still uses the value passed as its day
                // count.
                show(byDate, intent.getIntExtra(EXTRA_DAYS, 7))
            }
            result.onFailure {
                Toast.makeText(
                    this, com.eldevan.guard.common.R.string.fg_network_error, Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    private fun parse(res: JSONObject): Map<String, Day> {
        val arr = res.optJSONArray("days") ?: return emptyMap()
        // associate keeps the last entry when two days share the same date string.
        return (0 until arr.length()).map { arr.getJSONObject(it) }.associate { d ->
            val apps = d.optJSONArray("topApps")
            // Each app falls back to its package name when label is missing, and missing minutes
            // count as zero.
            d.getString("date") to Day(
                d.getString("date"),
                d.optInt("minutes"),
                if (apps == null) emptyList()
                else (0 until apps.length()).map { apps.getJSONObject(it) }
                    .map { it.optString("label", it.optString("pkg")) to it.optInt("minutes") },
            )
        }
    }

    private fun show(byDate: Map<String, Day>, days: Int) {
        setTitle(getString(if (days == 7) R.string.weekly_report_title else R.string.monthly_report_title, childName))
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val weekday = SimpleDateFormat("EEEE", Locale.forLanguageTag("ar"))
        val short = SimpleDateFormat("d MMM", Locale.forLanguageTag("ar"))

        // Index 0 is today, so the list runs from newest to oldest. With days=7 it covers today
        // back to 13 days ago, and the first 7 days form the current period.
        val listDays = (0 until days * 2).map { i -> Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -i) } }
        val currentDays = listDays.take(days)
        val previousDays = listDays.drop(days)
        // Days with no entry count as zero. The keys must match the server's yyyy-MM-dd dates,
        // which are formatted in Locale.US.
        fun minutesOf(d: Calendar) = byDate[fmt.format(d.time)]?.minutes ?: 0

        val current = currentDays.sumOf(::minutesOf)
        val previous = previousDays.sumOf(::minutesOf)

        findViewById<TextView>(R.id.tvTotal).text =
            getString(if (days == 7) R.string.report_total else R.string.report_total_month, Durations.format(this, current))

        // مقارنة بالفترة السابقة (أسبوع/شهر كامل).
        val tvTrend = findViewById<TextView>(R.id.tvTrend)
        tvTrend.text = when {
            // This case is checked first, so an empty previous period never produces a more or
            // less message, even when current is also zero.
            previous == 0 -> getString(R.string.report_no_last_week)
            current > previous -> getString(R.string.report_more, Durations.format(this, current - previous))
            current < previous -> getString(R.string.report_less, Durations.format(this, previous - current))
            else -> getString(R.string.report_same)
        }
        // This is integer division: 100 minutes over 7 days shows 14.
        findViewById<TextView>(R.id.tvAverage).text =
            getString(R.string.report_average, Durations.format(this, current / days))

        // المنحنى اليومي: شريط لكل يوم (من الأحدث إلى الأقدم)، نسبي لأعلى يوم في الفترة.
        val rows = findViewById<LinearLayout>(R.id.days)
        // Rows are cleared first so that switching periods replaces the bars instead of adding to
        // them.
        rows.removeAllViews()
        // Bars are scaled to the busiest current day. The floor of 1 keeps the max valid when
        // every day is zero.
        val maxDay = currentDays.maxOfOrNull(::minutesOf)?.coerceAtLeast(1) ?: 1
        for (d in currentDays) {
            val row = layoutInflater.inflate(R.layout.item_day, rows, false)
            row.findViewById<TextView>(R.id.tvDay).text =
                if (days == 7) weekday.format(d.time) else short.format(d.time)
            row.findViewById<ProgressBar>(R.id.pbDay).run { max = maxDay; progress = minutesOf(d) }
            row.findViewById<TextView>(R.id.tvMinutes).text = Durations.format(this, minutesOf(d))
            rows.addView(row)
        }

        // أكثر التطبيقات استخداماً في الفترة بأكملها.
        val topTotals = HashMap<String, Int>()
        // Only each day's listed top apps in the current period are summed, so an app missing from
        // a day's list adds nothing for that day.
        for (d in currentDays) byDate[fmt.format(d.time)]?.topApps?.forEach { (app, min) ->
            topTotals[app] = (topTotals[app] ?: 0) + min
        }
        // Zero entries are filtered after take(5), so fewer than five apps may appear.
        val topApps = topTotals.entries.sortedByDescending { it.value }.take(5).filter { it.value > 0 }
        findViewById<TextView>(R.id.tvTopApps).text =
            if (topApps.isEmpty()) getString(R.string.no_top_apps)
            else topApps.joinToString("\n") { "• ${it.key}: ${Durations.format(this, it.value)}" }

        findViewById<View>(R.id.content).visibility = View.VISIBLE
    }

    private class Day(val date: String, val minutes: Int, val topApps: List<Pair<String, Int>>)

    companion object {
        const val EXTRA_DAYS = "days"
    }
}
