/*
 * Lets the user edit a list of domains received through the launching intent and hands the edited
 * list back as the activity result. The `sites` list is the adapter's own backing list, so every
 * change to it is followed by notifyDataSetChanged. Tapping a row asks for confirmation and then
 * removes it. The add button normalizes typed text with clean and rejects anything that fails its
 * pattern. Save returns the list under EXTRA_SITES with RESULT_OK and closes the screen.
 */
package com.eldevan.guard.parent

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/** Editor for a list of domains. */
class SitesActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_TITLE = "title"
        const val EXTRA_SITES = "sites"
    }

    /**
     * The adapter reads this list directly, so row positions equal indices here; the add handler
     * keeps it sorted and never inserts a duplicate.
     */
    private val sites = ArrayList<String>()
    private lateinit var adapter: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sites)

        intent.getStringExtra(EXTRA_TITLE)?.let { title = it }
        // A missing extra gives an empty list; incoming entries are only sorted, not passed
        // through clean or deduplicated.
        sites.addAll((intent.getStringArrayListExtra(EXTRA_SITES) ?: emptyList()).sorted())

        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, sites)
        val list = findViewById<ListView>(R.id.listSites)
        list.adapter = adapter
        list.emptyView = findViewById(R.id.tvEmpty)
        list.setOnItemClickListener { _, _, position, _ ->
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.site_remove, sites[position]))
                .setPositiveButton(R.string.remove) { _, _ ->
                    sites.removeAt(position)
                    adapter.notifyDataSetChanged()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }

        val input = findViewById<EditText>(R.id.etSite)
        findViewById<Button>(R.id.btnAdd).setOnClickListener {
            val domain = clean(input.text.toString())
            if (domain == null) {
                Toast.makeText(this, R.string.site_invalid, Toast.LENGTH_LONG).show()
            } else {
                // A duplicate is ignored without a message, but the field is still cleared below.
                if (domain !in sites) {
                    sites.add(domain)
                    // Sorting again after each add keeps alphabetical order.
                    sites.sort()
                    adapter.notifyDataSetChanged()
                }
                input.text.clear()
            }
        }
        findViewById<Button>(R.id.btnSave).setOnClickListener {
            setResult(Activity.RESULT_OK, Intent().putStringArrayListExtra(EXTRA_SITES, sites))
            finish()
        }
    }

    /** Normalizes the input to a domain ("https://X.com/y" -> "x.com"); null if it is not one. */
    private fun clean(input: String): String? {
        val host = input.trim().lowercase()
            .substringAfter("://")
            .substringBefore('/').substringBefore('?').substringBefore('#')
            .substringBefore(':')
            .removePrefix("www.")
            .trimEnd('.')
        return if (host.matches(Regex("^([a-z0-9-]{1,63}\\.)+[a-z]{2,63}$"))) host else null
    }
}
