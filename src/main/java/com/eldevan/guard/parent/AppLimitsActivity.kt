/*
 * Lets the user set a daily minute limit for each app in a list passed in through intent extras,
 * and returns the limits that are above zero. onCreate fills the limits map from two parallel
 * extras, a package list and a minutes array. refresh and edit then share that map: edit changes
 * one entry through a dialog, and refresh rebuilds the rows from it. Save returns the kept entries
 * as two parallel extras again, in map insertion order.
 */
package com.eldevan.guard.parent

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.eldevan.guard.common.Durations

/** Per-app time limits: pick the allowed minutes for each app. */
class AppLimitsActivity : AppCompatActivity() {

    /**
     * Index i here matches index i in labels and position i in the list view.
     */
    private lateinit var packages: List<String>
    private lateinit var labels: List<String>
    /**
     * Package to minutes, where 0 means no limit; the linked map keeps insertion order for the
     * result.
     */
    private val limits = linkedMapOf<String, Int>()
    private lateinit var adapter: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_picker)
        title = getString(R.string.app_limits_title)

        packages = intent.getStringArrayListExtra(EXTRA_PACKAGES) ?: emptyList()
        labels = intent.getStringArrayListExtra(EXTRA_LABELS) ?: emptyList()
        val limitPkgs = intent.getStringArrayListExtra(EXTRA_LIMIT_PACKAGES) ?: emptyList()
        val limitMins = intent.getIntArrayExtra(EXTRA_LIMIT_MINUTES) ?: IntArray(0)
        // A package with no matching minute becomes 0; for example packages [a, b] with minutes
        // [30] give a=30 and b=0. A repeated package keeps its last value.
        limitPkgs.forEachIndexed { i, p -> limits[p] = if (i < limitMins.size) limitMins[i] else 0 }

        // The adapter starts empty and refresh fills it, so rows are rebuilt each time a limit
        // changes.
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, mutableListOf())
        val listView = findViewById<ListView>(R.id.listApps)
        listView.adapter = adapter
        refresh()

        listView.setOnItemClickListener { _, _, position, _ -> edit(position) }

        findViewById<Button>(R.id.btnSave).setOnClickListener {
            val kept = linkedMapOf<String, Int>()
            // Zero entries are dropped, so a cleared limit is simply left out of the result. Keys
            // and values come from the same linked map, so they line up index for index.
            limits.forEach { (p, m) -> if (m > 0) kept[p] = m }
            setResult(
                Activity.RESULT_OK,
                Intent()
                    .putStringArrayListExtra(EXTRA_LIMIT_PACKAGES, ArrayList(kept.keys))
                    .putExtra(EXTRA_LIMIT_MINUTES, kept.values.toIntArray())
            )
            finish()
        }
    }

    private fun refresh() {
        adapter.clear()
        adapter.addAll(packages.indices.map { i ->
            val m = limits[packages[i]] ?: 0
            val lim = if (m > 0) Durations.format(this, m) else getString(R.string.no_limit)
            getString(R.string.app_limit_row, labels[i], lim)
        })
    }

    private fun edit(position: Int) {
        val pkg = packages[position]
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            // The field starts empty unless a positive limit exists.
            setText(limits[pkg]?.takeIf { it > 0 }?.toString() ?: "")
            setHint(R.string.minutes_hint)
        }
        // 20dp converted to pixels; at density 2.0 this gives 40px on the sides and 20px on top.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val frame = FrameLayout(this).apply { setPadding(pad, pad / 2, pad, 0); addView(input) }
        // On Done, empty or non-numeric text (including numbers too large for an Int) becomes 0,
        // which means no limit. Values are clamped to 0..1440, the minutes in a day, so 2000 is
        // stored as 1440.
        AlertDialog.Builder(this)
            .setTitle(labels[position])
            .setMessage(R.string.app_limit_prompt)
            .setView(frame)
            .setPositiveButton(R.string.done) { _, _ ->
                limits[pkg] = (input.text.toString().toIntOrNull() ?: 0).coerceIn(0, 1440)
                refresh()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * The two limit keys are used both for the input extras and for the result.
     */
    companion object {
        const val EXTRA_PACKAGES = "packages"
        const val EXTRA_LABELS = "labels"
        const val EXTRA_LIMIT_PACKAGES = "limit_packages"
        const val EXTRA_LIMIT_MINUTES = "limit_minutes"
    }
}
