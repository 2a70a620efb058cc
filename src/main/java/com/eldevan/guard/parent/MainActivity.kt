/*
 * Shows every linked child with a snapshot fetched from the server, and also hosts the app-lock
 * PIN dialog and sign-out. onCreate sends a signed-out user to AccountActivity; otherwise it
 * builds the list. Each onResume calls show() and refreshes the account. show() copies the
 * children from prefs into children and starts one background fetch per child. Each fetch writes
 * into snapshots and unlinked, and ChildrenAdapter reads those maps when it draws a row.
 */
package com.eldevan.guard.parent

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.eldevan.guard.common.ApiException
import com.eldevan.guard.common.Bg

/** The family screen: every linked child with a live snapshot. Tapping a child opens its dashboard. */
class MainActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    /**
     * Assigned only on the signed-in path of onCreate, which is why onResume checks signedIn
     * before calling show().
     */
    private lateinit var adapter: ChildrenAdapter

    /**
     * A sorted copy of prefs.children; adapter positions and the click handler both index into it,
     * so it is replaced only together with notifyDataSetChanged.
     */
    private var children: List<LinkedChild> = emptyList()
    /**
     * Keyed by deviceId and written only on a successful fetch, so a failed fetch keeps showing
     * the last good snapshot.
     */
    private val snapshots = HashMap<String, ChildSnapshot>()
    // Children whose token the server rejected with a 401.
    private val unlinked = HashSet<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)

        if (!prefs.signedIn) {
            startActivity(Intent(this, AccountActivity::class.java))
            // The return skips setContentView and all view wiring for the redirected case.
            finish(); return
        }
        setContentView(R.layout.activity_main)

        findViewById<TextView>(R.id.tvAccount).text = getString(R.string.signed_in_as, prefs.accountEmail)
        findViewById<Button>(R.id.btnSignOut).setOnClickListener { confirmSignOut() }
        findViewById<Button>(R.id.btnAppLock).setOnClickListener { editAppLock() }

        val list = findViewById<ListView>(R.id.listChildren)
        // The ListView shows tvEmpty instead of rows whenever getCount returns 0.
        list.emptyView = findViewById(R.id.tvEmpty)
        adapter = ChildrenAdapter()
        list.adapter = adapter
        list.setOnItemClickListener { _, _, i, _ ->
            startActivity(Intent(this, ChildActivity::class.java).putExtra(ChildActivity.EXTRA_DEVICE_ID, children[i].deviceId))
        }
        findViewById<Button>(R.id.btnAddChild).setOnClickListener {
            startActivity(Intent(this, PairActivity::class.java))
        }

        // Alerts are shown as notifications, which need this permission on Android 13+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    override fun onResume() {
        super.onResume()
        if (!prefs.signedIn) return
        show()
        // Refresh the account to pick up added or removed children; a dead session bounces to sign-in.
        val before = prefs.children
        // The callback ignores the refresh result and rereads prefs. Being signed out wins over a
        // changed list, so a dead session never redraws before leaving.
        Bg.run({ Account.refresh(this) }) {
            // The callback can arrive after the activity is gone; it then does nothing.
            if (isDestroyed) return@run
            when {
                !prefs.signedIn -> {
                    startActivity(Intent(this, AccountActivity::class.java))
                    finish()
                }
                prefs.children != before -> show()
            }
        }
    }

    /** Turns the app lock on or off (it is off until the first PIN set here). */
    private fun editAppLock() {
        // While a lock is set, this only offers to remove it; a new PIN can be set only after
        // removal.
        if (AppLock.enabled(this)) {
            AlertDialog.Builder(this)
                .setMessage(R.string.app_lock_remove_message)
                .setPositiveButton(R.string.pin_remove) { _, _ -> AppLock.clear(this) }
                .setNegativeButton(R.string.cancel, null)
                .show()
            return
        }
        // 20dp in pixels; at density 2.0 this is 40px of side padding and 20px on top.
        val pad = (20 * resources.displayMetrics.density).toInt()
        fun field(hint: Int) = EditText(this).apply {
            setHint(hint)
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }
        val pin = field(R.string.pin_new)
        val again = field(R.string.pin_repeat)
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
            addView(pin)
            addView(again)
        }
        // The positive button is wired after show() so that an invalid entry keeps the dialog open.
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.app_lock)
            .setMessage(R.string.app_lock_message)
            .setView(box)
            .setPositiveButton(R.string.save, null)
            .setNegativeButton(R.string.cancel, null)
            .show()
        // Replacing the listener after show() also replaces the default dismiss, so only the else
        // branch closes the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val value = pin.text.toString()
            when {
                // Accepts 4 to 8 digits: "123" and "123456789" are rejected, "0000" passes. This
                // check runs before the match check, so a short PIN typed twice still shows
                // pin_invalid.
                !value.matches(Regex("^\\d{4,8}$")) -> Toast.makeText(this, R.string.pin_invalid, Toast.LENGTH_LONG).show()
                value != again.text.toString() -> Toast.makeText(this, R.string.pin_mismatch, Toast.LENGTH_LONG).show()
                else -> { AppLock.setPin(this, value); dialog.dismiss() }
            }
        }
    }

    private fun confirmSignOut() {
        AlertDialog.Builder(this)
            .setTitle(R.string.sign_out)
            .setMessage(R.string.sign_out_message)
            .setPositiveButton(R.string.sign_out) { _, _ -> signOut(this) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    companion object {
        /** Signs out, then opens sign-in in place of the whole back stack; also used by LockActivity. */
        fun signOut(activity: Activity) {
            // The callback does not look at the result, so the lock is cleared and sign-in opened
            // even when Account.signOut fails.
            Bg.run({ Account.signOut(activity) }) {
                // The app lock goes with the account.
                AppLock.clear(activity)
                // CLEAR_TASK with NEW_TASK replaces the whole task, so Back cannot return to a
                // signed-in screen.
                activity.startActivity(Intent(activity, AccountActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
                activity.finish()
            }
        }
    }

    private fun show() {
        children = prefs.children.sortedBy { it.name }
        adapter.notifyDataSetChanged()

        // Runs on every show(), so on each resume and whenever the children list changes.
        Alerts.checkNow(this)

        for (child in children) {
            // Fetches run concurrently and finish in any order; each writes only its own deviceId
            // entry and then redraws the whole list.
            Bg.run({ ChildSnapshot.fromJson(child.api().get("/api/parent/child")) }) { result ->
                if (isDestroyed) return@run
                result.getOrNull()?.let { snapshots[child.deviceId] = it }
                // A 401 means the server rejected this device's token; it is shown as a distinct
                // warning rather than a generic network error, until a fetch succeeds again.
                if ((result.exceptionOrNull() as? ApiException)?.code == 401) {
                    // Only a 401 sets the flag. Other failures leave it as it was, so a child
                    // rejected earlier and then hit by a network error stays marked unlinked.
                    unlinked.add(child.deviceId)
                } else if (result.isSuccess) {
                    unlinked.remove(child.deviceId)
                }
                adapter.notifyDataSetChanged()
            }
        }
    }

    private inner class ChildrenAdapter : BaseAdapter() {
        override fun getCount() = children.size
        override fun getItem(position: Int) = children[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Rows are recycled, so every field below is set on each call, including the empty and
            // GONE cases.
            val row = convertView
                ?: LayoutInflater.from(parent.context).inflate(R.layout.item_child, parent, false)
            val child = children[position]
            val snap = snapshots[child.deviceId]

            // The server's name is preferred; the stored name shows until a snapshot arrives.
            row.findViewById<TextView>(R.id.tvName).text = snap?.name ?: child.name
            row.findViewById<TextView>(R.id.tvUsage).text = snap?.usageLine(this@MainActivity) ?: getString(R.string.loading)
            row.findViewById<TextView>(R.id.tvSeen).text = snap?.seenLine(this@MainActivity) ?: ""

            val warning = when {
                // The unlinked warning overrides whatever warning the snapshot would give.
                child.deviceId in unlinked -> getString(R.string.warn_unlinked)
                else -> snap?.warning(this@MainActivity)
            }
            row.findViewById<TextView>(R.id.tvWarning).apply {
                text = warning
                visibility = if (warning == null) View.GONE else View.VISIBLE
            }
            return row
        }
    }
}
