/*
 * Shows app labels as a checkable list, prechecks the packages named in the selected extra, and on
 * save returns the full package list plus the checked subset. A list position indexes packages and
 * labels alike, so the two extras must be parallel. Returning the shown list lets the caller tell
 * an unchecked app apart from one that was never offered.
 */
package com.eldevan.guard.parent

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity

/**
 * Multi-choice list of apps; returns the packages shown and the ones checked.
 */
class AppPickerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_picker)
        intent.getStringExtra(EXTRA_TITLE)?.let { title = it }

        val packages = intent.getStringArrayListExtra(EXTRA_PACKAGES) ?: emptyList()
        val labels = intent.getStringArrayListExtra(EXTRA_LABELS) ?: emptyList()
        // Selected packages that are not in the shown list are ignored.
        val selected = (intent.getStringArrayListExtra(EXTRA_SELECTED) ?: emptyList()).toSet()

        val list = findViewById<ListView>(R.id.listApps)
        // Multiple-choice mode must be set before setItemChecked can mark rows.
        list.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, labels)
        packages.forEachIndexed { i, p -> list.setItemChecked(i, p in selected) }

        findViewById<Button>(R.id.btnSave).setOnClickListener {
            val checked = list.checkedItemPositions
            // Positions missing from the sparse array read as false, so only checked rows are
            // kept, in list order.
            val chosen = packages.indices.filter { checked[it] }.map { packages[it] }
            setResult(
                Activity.RESULT_OK,
                Intent()
                    .putStringArrayListExtra(EXTRA_SHOWN, ArrayList(packages))
                    .putStringArrayListExtra(EXTRA_SELECTED, ArrayList(chosen)),
            )
            finish()
        }
    }

    /**
     * EXTRA_SELECTED carries the initial checks in and the chosen packages out.
     */
    companion object {
        const val EXTRA_TITLE = "title"
        const val EXTRA_PACKAGES = "packages"
        const val EXTRA_LABELS = "labels"
        const val EXTRA_SELECTED = "selected"
        const val EXTRA_SHOWN = "shown"
    }
}
