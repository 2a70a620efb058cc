/*
 * Loads a child's browsing report and shows it as a list of date headings, each followed by its
 * site rows. Tapping a site row lets the user add that site to the child's blocked sites. Both
 * network calls go through Bg.run, whose callback gets a Result and returns early once the
 * activity is destroyed.
 */
package com.eldevan.guard.parent

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.eldevan.guard.common.Bg
import com.eldevan.guard.common.RulesData
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Report of sites a child visited, grouped by date.
 *
 * Tapping a site offers to block it.
 */
class BrowsingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log)
        val deviceId = intent.getStringExtra(ChildActivity.EXTRA_DEVICE_ID)
        // With no device id, or no stored child for it, the screen closes at once.
        val child = deviceId?.let { Prefs(this).child(it) } ?: run { finish(); return }
        title = getString(R.string.browsing_title, child.name)

        val list = findViewById<ListView>(R.id.list)
        val tvEmpty = findViewById<TextView>(R.id.tvEmpty)
        list.emptyView = tvEmpty

        // The callback hides the spinner and shows a toast on failure. It stops when there is no
        // body, which leaves the empty view showing.
        Bg.run({ child.api().get("/api/parent/browsing") }) { r ->
            if (isDestroyed) return@run
            findViewById<View>(R.id.pbLoading).visibility = View.GONE
            if (r.exceptionOrNull() != null) {
                Toast.makeText(this, com.eldevan.guard.common.R.string.fg_network_error, Toast.LENGTH_LONG).show()
            }
            val body = r.getOrNull() ?: return@run
            // A disabled report only changes the empty text; any returned sites are still listed.
            if (!body.optBoolean("enabled")) tvEmpty.setText(R.string.browsing_off)
            val rows = rows(body.optJSONArray("sites"))
            list.adapter = ArrayAdapter(
                this, android.R.layout.simple_list_item_1, rows.map { it.text },
            )
            // Heading rows have a null site, so tapping them does nothing.
            list.setOnItemClickListener { _, _, pos, _ ->
                rows[pos].site?.let { offerBlock(child, it) }
            }
        }
    }

    /** One display row; a null [site] marks a date heading. */
    private class Row(val text: String, val site: String?)

    /**
     * A heading is emitted only when the date differs from the previous entry's date. Dates [d1,
     * d1, d2] give heading d1, two sites, heading d2, one site. Entries with a missing date match
     * the starting empty value, so any that come first get no heading.
     */
    private fun rows(sites: JSONArray?): List<Row> {
        if (sites == null) return emptyList()
        // A heading is added whenever the date changes.
        val raw = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val pretty = SimpleDateFormat("EEEE d MMMM", Locale("ar"))
        val out = ArrayList<Row>()
        var current = ""
        for (i in 0 until sites.length()) {
            val o = sites.getJSONObject(i)
            val date = o.optString("date")
            if (date != current) {
                current = date
                // If parsing throws or yields null, the raw date string is shown instead.
                val label = runCatching { pretty.format(raw.parse(date)!!) }.getOrDefault(date)
                out.add(Row("— $label —", null))
            }
            val domain = o.optString("domain")
            // A missing count shows as 0; the domain is kept on the row for blocking.
            out.add(Row(getString(R.string.browsing_row, domain, o.optInt("count")), domain))
        }
        return out
    }

    /** Asks, then adds the site to the child's blocked sites. */
    private fun offerBlock(child: LinkedChild, site: String) {
        // The current rules are fetched just before the update, and the site is added to their
        // blocked sites. The whole list is then sent back, so sites already blocked are kept. Only
        // the blockedSites field goes in the request body.
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.browsing_block, site))
            .setPositiveButton(R.string.block) { _, _ ->
                Bg.run({
                    val rules = child.api().get("/api/parent/child")
                        .getJSONObject("rules").let { RulesData.fromJson(it) }
                    child.api().put(
                        "/api/parent/rules",
                        JSONObject().put("blockedSites", JSONArray((rules.blockedSites + site).toList())),
                    )
                }) { r ->
                    if (isDestroyed) return@run
                    // The toast reports either the blocked site or the network error, depending on
                    // whether the fetch and update succeeded.
                    Toast.makeText(
                        this,
                        if (r.isSuccess) getString(R.string.browsing_blocked, site)
                        else getString(com.eldevan.guard.common.R.string.fg_network_error),
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
