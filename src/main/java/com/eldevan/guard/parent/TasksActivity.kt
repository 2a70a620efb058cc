/*
 * Lets the user edit a list of TaskItem entries received as a JSON array string and returns the
 * edited list in the same form. `tasks` holds the data while the adapter holds display strings
 * built from it, so refresh runs after every change to keep row positions aligned with indices in
 * `tasks`. Adding goes through a dialog form, removal asks for confirmation first, and save
 * serializes each item with toJson into EXTRA_TASKS before finishing with RESULT_OK.
 */
package com.eldevan.guard.parent

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.eldevan.guard.common.Durations
import com.eldevan.guard.common.TaskItem
import java.util.UUID
import org.json.JSONArray

/**
 * Editor for the tasks (at most 20).
 */
class TasksActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_TASKS = "tasks"
        /**
         * Only add checks this limit; tasks loaded from the intent are not capped.
         */
        private const val MAX_TASKS = 20
    }

    /**
     * Source of truth for the screen; the adapter's strings are derived from it by refresh.
     */
    private val tasks = ArrayList<TaskItem>()
    private lateinit var adapter: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tasks)
        title = getString(R.string.tasks_title)

        // Without the extra the list starts empty; JSONArray throws JSONException if the text is
        // not a JSON array.
        intent.getStringExtra(EXTRA_TASKS)?.let { json ->
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                tasks.add(TaskItem.fromJson(arr.getJSONObject(i)))
            }
        }

        // The adapter gets its own list of row strings rather than `tasks`, since each row is
        // formatted text.
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, mutableListOf<String>())
        val list = findViewById<ListView>(R.id.listTasks)
        list.adapter = adapter
        list.emptyView = findViewById(R.id.tvEmpty)
        refresh()
        // Position doubles as an index into `tasks` because refresh adds rows in the same order.
        list.setOnItemClickListener { _, _, position, _ ->
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.task_remove, tasks[position].title))
                .setPositiveButton(R.string.remove) { _, _ ->
                    tasks.removeAt(position)
                    refresh()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }

        findViewById<Button>(R.id.btnAdd).setOnClickListener { add() }
        findViewById<Button>(R.id.btnSave).setOnClickListener {
            val out = Intent().putExtra(
                EXTRA_TASKS,
                JSONArray(tasks.map { it.toJson() }).toString()
            )
            setResult(Activity.RESULT_OK, out)
            finish()
        }
    }

    /**
     * Rebuilds every row from scratch so titles and durations always match the current `tasks`.
     */
    private fun refresh() {
        adapter.clear()
        adapter.addAll(tasks.map { getString(R.string.task_row, it.title, Durations.format(this, it.minutes)) })
    }

    private fun add() {
        // Returns before any dialog, so at the limit the add button does nothing visible.
        if (tasks.size >= MAX_TASKS) return
        // Converts 20dp to pixels; at density 2.0 this is 40px on the sides and 20px on top.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val titleInput = EditText(this).apply {
            hint = getString(R.string.task_title_hint)
        }
        val minutesInput = EditText(this).apply {
            hint = getString(R.string.task_minutes_hint)
            inputType = InputType.TYPE_CLASS_NUMBER
            setText("15")
        }
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
            addView(titleInput)
            addView(minutesInput)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.task_add)
            .setView(form)
            .setPositiveButton(R.string.done) { _, _ ->
                val t = titleInput.text.toString().trim()
                // A blank title closes the dialog without adding anything.
                if (t.isEmpty()) return@setPositiveButton
                // Minutes between 5 and 240; 15 if not a number
                val minutes = minutesInput.text.toString().toIntOrNull()
                    ?.coerceIn(5, 240)
                    ?: 15
                // The first 8 characters of a random UUID string are hex digits.
                val id = UUID.randomUUID().toString().take(8)
                tasks.add(TaskItem(id, t, minutes))
                refresh()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
