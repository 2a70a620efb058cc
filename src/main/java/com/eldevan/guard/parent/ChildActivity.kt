/*
 * Shows one linked child from the parent's side and lets the parent change that child's rules.
 * onCreate looks up the child by the device-id extra through Prefs, wires every view, then calls
 * load(), which fetches a ChildSnapshot and fills both the read-only report (showReport) and the
 * editable form (showForm). Changes go out through saveRules or send; the answer carries the
 * child's rules, which replace snapshot.rules and redraw the report, while only load() refills the
 * form. The snapshot is the shared state: the pickers and sub-screens launched from here start
 * from its rules, and their results become rule changes. Background calls run through Bg.run, and
 * each of its callbacks checks isDestroyed before touching any view.
 */
package com.eldevan.guard.parent

import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.eldevan.guard.common.ApiException
import com.eldevan.guard.common.AppInfo
import com.eldevan.guard.common.Bg
import com.eldevan.guard.common.Durations
import com.eldevan.guard.common.PrayerTimes
import com.eldevan.guard.common.RulesData
import java.time.LocalDate
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * Everything you can do about one linked child, on one screen: status and
 * usage, pending app requests, focus controls, and the settings form.
 */
class ChildActivity : AppCompatActivity() {

    companion object {
        /** Intent extra: the child's device id. */
        const val EXTRA_DEVICE_ID = "device_id"

        /** The two weekend patterns offered in the form. */
        private val FRI_SAT = setOf(5, 6)
        /**
         * showForm compares rules.weekendDays to this set by equality, so order does not matter
         * and any other set shows as Fri–Sat; saveForm sorts before sending, so this pattern goes
         * out as [0, 6].
         */
        private val SAT_SUN = setOf(6, 0)
    }

    /**
     * Local store of linked children, used to find the child in onCreate, to save a renamed child
     * in load, and to forget the child on unlink or on a 401.
     */
    private lateinit var prefs: Prefs
    /**
     * Every server call goes through child.api(). load replaces it with a renamed copy when the
     * server reports a different non-blank name.
     */
    private lateinit var child: LinkedChild

    // The last report and rules the server sent us.
    private var snapshot: ChildSnapshot? = null

    /**
     * Made visible by the first successful load; nothing in this class hides it again.
     */
    private lateinit var content: View
    private lateinit var pbLoading: ProgressBar
    private lateinit var tvName: TextView
    private lateinit var tvSeen: TextView
    private lateinit var tvWarning: TextView
    private lateinit var tvUsage: TextView
    private lateinit var pbUsage: ProgressBar
    private lateinit var tvTopApps: TextView
    private lateinit var groupPending: View
    private lateinit var pendingList: LinearLayout

    /**
     * Filled only by showPass and showPause, from passUntil and pauseUntil in the latest rules.
     */
    private lateinit var tvPass: TextView
    private lateinit var tvPause: TextView

    private lateinit var swPrayer: CompoundButton
    private lateinit var btnPrayerPlace: Button
    private lateinit var btnPrayerMethod: Button
    private lateinit var etPrayerMinutes: EditText
    private lateinit var tvPrayerTimes: TextView

    // The form: saveForm() sends all of it.
    private lateinit var etLimit: EditText
    private lateinit var etWeekendLimit: EditText
    private lateinit var rbFriSat: RadioButton
    private lateinit var rbSatSun: RadioButton
    private lateinit var swBedtime: CompoundButton
    private lateinit var swStudy: CompoundButton
    private lateinit var swApproveNew: CompoundButton
    private lateinit var swSafeBrowsing: CompoundButton
    private lateinit var swLocationSharing: CompoundButton
    private lateinit var swSettingsLock: CompoundButton
    private lateinit var swCallLog: CompoundButton
    private lateinit var swBrowsing: CompoundButton
    private lateinit var swSafeSearch: CompoundButton
    private lateinit var swYoutube: CompoundButton
    private lateinit var btnApps: Button
    private lateinit var btnEducational: Button
    private lateinit var btnAppLimits: Button
    private lateinit var btnBlockedSites: Button
    private lateinit var btnAllowedSites: Button
    private lateinit var groupRequests: View
    private lateinit var requestsList: LinearLayout
    private lateinit var btnTasks: Button
    private lateinit var swLocationAuto: CompoundButton
    private lateinit var swLocationHistory: CompoundButton
    private lateinit var btnPlaces: Button
    private lateinit var btnPin: Button
    private lateinit var etPhone: EditText
    private lateinit var btnBedtimeStart: Button
    private lateinit var btnBedtimeEnd: Button
    private lateinit var btnStudyStart: Button
    private lateinit var btnStudyEnd: Button

    /**
     * These four hold minutes since midnight, as pickTime stores hour * 60 + minute (21:30 gives
     * 1290). showForm fills them from the rules, the time buttons change them, and saveForm sends
     * them unchanged.
     */
    private var bedtimeStart = 0
    private var bedtimeEnd = 0
    private var studyStart = 0
    private var studyEnd = 0

    /**
     * Working copy of the prayer settings. showForm fills it from the rules and the two pickers
     * change it, and saveForm reads it. An empty place means none is chosen.
     */
    private var prayerPlace = ""
    private var prayerLat = 0.0
    private var prayerLng = 0.0
    private var prayerMethod = PrayerTimes.Method.UMM_AL_QURA

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        // found is null when the extra is missing or Prefs has no child with that id. The activity
        // then closes before setContentView, because none of the lateinit views would be set.
        val found = intent.getStringExtra(EXTRA_DEVICE_ID)?.let { prefs.child(it) }
        if (found == null) {
            finish()
            return
        }
        child = found
        setContentView(R.layout.activity_child)
        title = child.name

        content = findViewById(R.id.content)
        pbLoading = findViewById(R.id.pbLoading)
        tvName = findViewById(R.id.tvName)
        tvSeen = findViewById(R.id.tvSeen)
        tvWarning = findViewById(R.id.tvWarning)
        tvUsage = findViewById(R.id.tvUsage)
        pbUsage = findViewById(R.id.pbUsage)
        tvTopApps = findViewById(R.id.tvTopApps)
        groupPending = findViewById(R.id.groupPending)
        pendingList = findViewById(R.id.pendingList)
        tvPass = findViewById(R.id.tvPass)
        tvPause = findViewById(R.id.tvPause)
        swPrayer = findViewById(R.id.swPrayer)
        btnPrayerPlace = findViewById(R.id.btnPrayerPlace)
        btnPrayerPlace.setOnClickListener { pickPrayerPlace() }
        btnPrayerMethod = findViewById(R.id.btnPrayerMethod)
        btnPrayerMethod.setOnClickListener { pickPrayerMethod() }
        etPrayerMinutes = findViewById(R.id.etPrayerMinutes)
        tvPrayerTimes = findViewById(R.id.tvPrayerTimes)
        etLimit = findViewById(R.id.etLimit)
        etWeekendLimit = findViewById(R.id.etWeekendLimit)
        rbFriSat = findViewById(R.id.rbFriSat)
        rbSatSun = findViewById(R.id.rbSatSun)
        swBedtime = findViewById(R.id.swBedtime)
        btnBedtimeStart = findViewById(R.id.btnBedtimeStart)
        btnBedtimeEnd = findViewById(R.id.btnBedtimeEnd)
        swStudy = findViewById(R.id.swStudy)
        btnStudyStart = findViewById(R.id.btnStudyStart)
        btnStudyEnd = findViewById(R.id.btnStudyEnd)
        btnEducational = findViewById(R.id.btnEducational)
        btnApps = findViewById(R.id.btnApps)
        btnAppLimits = findViewById(R.id.btnAppLimits)
        swApproveNew = findViewById(R.id.swApproveNew)
        swSafeBrowsing = findViewById(R.id.swSafeBrowsing)
        swLocationSharing = findViewById(R.id.swLocationSharing)
        swLocationAuto = findViewById(R.id.swLocationAuto)
        swLocationHistory = findViewById(R.id.swLocationHistory)
        // Auto and history only make sense while sharing is on. showForm also sets isEnabled
        // directly, because setting isChecked to the value the switch already has does not fire
        // this listener.
        swLocationSharing.setOnCheckedChangeListener { _, on ->
            swLocationAuto.isEnabled = on
            swLocationHistory.isEnabled = on
        }
        swSafeSearch = findViewById(R.id.swSafeSearch)
        swYoutube = findViewById(R.id.swYoutube)
        btnBlockedSites = findViewById(R.id.btnBlockedSites)
        btnAllowedSites = findViewById(R.id.btnAllowedSites)
        btnPlaces = findViewById(R.id.btnPlaces)
        // Before the first load the snapshot is null, so the editor opens with an empty list. Its
        // result replaces blockedSites as a whole (see editBlockedSites).
        btnBlockedSites.setOnClickListener {
            openSites(
                editBlockedSites,
                R.string.blocked_sites_title,
                snapshot?.rules?.blockedSites.orEmpty()
            )
        }
        btnAllowedSites.setOnClickListener {
            openSites(
                editAllowedSites,
                R.string.allowed_sites_title,
                snapshot?.rules?.allowedSites.orEmpty()
            )
        }
        btnPlaces.setOnClickListener {
            // Places travel as one JSON-array string built from each place's toJson; editPlaces
            // reads the same extra back.
            val current = snapshot?.rules?.places.orEmpty()
            editPlaces.launch(
                Intent(this, PlacesActivity::class.java)
                    .putExtra(EXTRA_DEVICE_ID, child.deviceId)
                    .putExtra(PlacesActivity.EXTRA_PLACES, JSONArray(current.map { it.toJson() }).toString())
            )
        }
        findViewById<Button>(R.id.btnRing).setOnClickListener { ring() }
        groupRequests = findViewById(R.id.groupRequests)
        requestsList = findViewById(R.id.requestsList)
        btnTasks = findViewById(R.id.btnTasks)
        swSettingsLock = findViewById(R.id.swSettingsLock)
        btnPin = findViewById(R.id.btnPin)
        btnTasks.setOnClickListener {
            // Tasks go out the same way as places, as a JSON-array string, and come back in
            // editTasks.
            val current = snapshot?.rules?.tasks.orEmpty()
            editTasks.launch(
                Intent(this, TasksActivity::class.java)
                    .putExtra(TasksActivity.EXTRA_TASKS, JSONArray(current.map { it.toJson() }).toString())
            )
        }
        btnPin.setOnClickListener { editPin() }
        swCallLog = findViewById(R.id.swCallLog)
        swBrowsing = findViewById(R.id.swBrowsing)
        findViewById<Button>(R.id.btnCalls).setOnClickListener {
            startActivity(
                Intent(
                    this,
                    CallsActivity::class.java
                ).putExtra(EXTRA_DEVICE_ID, child.deviceId)
            )
        }
        findViewById<Button>(R.id.btnBrowsing).setOnClickListener {
            startActivity(
                Intent(
                    this,
                    BrowsingActivity::class.java
                ).putExtra(EXTRA_DEVICE_ID, child.deviceId)
            )
        }
        findViewById<Button>(R.id.btnShowLocation).setOnClickListener {
            startActivity(
                Intent(this, LocationActivity::class.java)
                    .putExtra(EXTRA_DEVICE_ID, child.deviceId)
            )
        }
        etPhone = findViewById(R.id.etPhone)

        findViewById<Button>(R.id.btnRefresh).setOnClickListener { load() }
        findViewById<Button>(R.id.btnReport).setOnClickListener {
            startActivity(Intent(this, ReportActivity::class.java).putExtra(EXTRA_DEVICE_ID, child.deviceId))
        }
        // Both buttons go through giveExtraTime, which extends a running pass rather than
        // restarting it.
        findViewById<Button>(R.id.btnPass30).setOnClickListener { giveExtraTime(30) }
        findViewById<Button>(R.id.btnPass60).setOnClickListener { giveExtraTime(60) }
        findViewById<Button>(R.id.btnEndPass).setOnClickListener {
            // A passUntil of 0 is always in the past, so showPass shows no pass once the answer
            // arrives; the end-pause button does the same with pauseUntil.
            saveRules(JSONObject().put("passUntil", 0L))
        }
        findViewById<Button>(R.id.btnPause).setOnClickListener { pauseNow() }
        findViewById<Button>(R.id.btnEndPause).setOnClickListener {
            saveRules(JSONObject().put("pauseUntil", 0L))
        }

        // pickTime gets the current value to start the dialog on and a setter for the chosen
        // minute of day; nothing is sent until the form is saved.
        btnBedtimeStart.setOnClickListener { pickTime(bedtimeStart) { bedtimeStart = it } }
        btnBedtimeEnd.setOnClickListener { pickTime(bedtimeEnd) { bedtimeEnd = it } }
        btnStudyStart.setOnClickListener { pickTime(studyStart) { studyStart = it } }
        btnStudyEnd.setOnClickListener { pickTime(studyEnd) { studyEnd = it } }
        btnApps.setOnClickListener {
            openPicker(pickBlocked, R.string.choose_blocked_apps, snapshot?.rules?.blockedApps.orEmpty())
        }
        btnEducational.setOnClickListener {
            openPicker(
                pickEducational,
                R.string.choose_educational_apps,
                snapshot?.rules?.educationalApps.orEmpty()
            )
        }
        btnAppLimits.setOnClickListener { openLimits() }
        findViewById<Button>(R.id.btnSave).setOnClickListener { saveForm() }
        findViewById<Button>(R.id.btnUnlink).setOnClickListener { confirmUnlink() }

        // Runs last, after every view field is assigned, because load's callback writes to them.
        load()
    }

    // ---- Loading the report ----

    private fun load() {
        pbLoading.visibility = View.VISIBLE
        // Bg.run takes the work and a callback that receives a Result. The isDestroyed check skips
        // the callback if the activity has gone in the meantime.
        Bg.run({ ChildSnapshot.fromJson(child.api().get("/api/parent/child")) }) { result ->
            if (isDestroyed) return@run
            pbLoading.visibility = View.GONE
            result.onSuccess {
                snapshot = it
                // Keep the stored name in step with the one the server reports.
                if (it.name.isNotBlank() && it.name != child.name) {
                    child = child.copy(name = it.name)
                    prefs.save(child)
                    title = it.name
                }
                // A failed load leaves content as it was and goes to handleError, which may offer
                // to remove the child on a 401.
                content.visibility = View.VISIBLE
                showReport(it)
                showForm(it.rules)
            }.onFailure { handleError(it) }
        }
    }

    /**
     * Redraws everything that is not part of the editable form. send() calls it again after each
     * rule change, so it must rebuild its lists and labels from scratch.
     */
    private fun showReport(s: ChildSnapshot) {
        tvName.text = s.name
        tvSeen.text = s.seenLine(this)

        // warning is null when there is nothing to warn about, and the view is then hidden.
        val warning = s.warning(this)
        tvWarning.text = warning
        tvWarning.visibility = if (warning == null) View.GONE else View.VISIBLE

        tvUsage.text = s.usageLine(this)
        val limit = s.todayLimit
        // The bar only shows when a limit is set. max is kept at 1 or more, and progress stops at
        // the limit: with a limit of 120 and 150 minutes used, the bar is full.
        pbUsage.visibility = if (limit > 0) View.VISIBLE else View.GONE
        pbUsage.max = limit.coerceAtLeast(1)
        pbUsage.progress = s.usedToday.coerceAtMost(limit)

        // Apps with zero minutes are dropped, and the whole list is skipped when nothing was used
        // today, so the placeholder text shows instead.
        val top = if (s.usedToday > 0) s.topApps.filter { it.second > 0 } else emptyList()
        tvTopApps.text = if (top.isEmpty()) getString(R.string.no_top_apps) else top.joinToString("\n") { (name, minutes) ->
            "• $name: ${Durations.format(this, minutes)}"
        }

        showPending(s)
        showPass(s.rules)
        showPause(s.rules)

        // Each sub-screen button shows how many entries its rule list holds, so the counts update
        // after every save.
        btnApps.text = getString(R.string.blocked_apps_button, s.rules.blockedApps.size)
        btnEducational.text = getString(R.string.educational_apps_button, s.rules.educationalApps.size)
        btnAppLimits.text = getString(R.string.app_limits_button, s.rules.appLimits.size)
        btnBlockedSites.text = getString(R.string.blocked_sites_button, s.rules.blockedSites.size)
        btnAllowedSites.text = getString(R.string.allowed_sites_button, s.rules.allowedSites.size)
        btnPlaces.text = getString(R.string.places_button, s.rules.places.size)
        btnTasks.text = getString(R.string.tasks_button, s.rules.tasks.size)
        // An empty pinHash means no PIN is set. editPin uses the same test to decide whether to
        // offer removal.
        btnPin.text = getString(
            if (s.rules.pinHash.isEmpty()) R.string.pin_not_set else R.string.pin_set
        )

        showRequests(s)
    }

    private fun showPending(s: ChildSnapshot) {
        // Rows are rebuilt on every call, so an app that was decided disappears once the new rules
        // come back without it.
        pendingList.removeAllViews()
        groupPending.visibility = if (s.rules.pendingApps.isEmpty()) View.GONE else View.VISIBLE
        for (pkg in s.rules.pendingApps) {
            val row = layoutInflater.inflate(R.layout.item_pending, pendingList, false)
            row.findViewById<TextView>(R.id.tvApp).text = s.appLabel(pkg)
            row.findViewById<Button>(R.id.btnAllow).setOnClickListener { decide(pkg, true) }
            row.findViewById<Button>(R.id.btnKeepBlocked).setOnClickListener { decide(pkg, false) }
            pendingList.addView(row)
        }
    }

    /**
     * Goes through send, so the answer is expected to carry the updated rules, and pendingApps
     * shrinks from that answer without a full reload.
     */
    private fun decide(pkg: String, approve: Boolean) {
        send {
            child.api().post("/api/parent/pending", JSONObject().put("pkg", pkg).put("approve", approve))
        }
    }

    /** Shows until when the current pass runs, if there is one. */
    private fun showPass(rules: RulesData) {
        // passUntil is epoch milliseconds. Only the clock time is shown, in the device's time
        // zone, so a pass that runs past midnight shows just the hour it ends.
        val now = System.currentTimeMillis()
        tvPass.text = if (rules.passUntil > now) {
            val time = RulesData.formatTime(minuteOfDay(rules.passUntil))
            getString(R.string.pass_active, time)
        } else {
            getString(R.string.pass_none)
        }
    }

    private fun showPause(rules: RulesData) {
        val now = System.currentTimeMillis()
        tvPause.text = if (rules.pauseUntil > now) {
            val time = RulesData.formatTime(minuteOfDay(rules.pauseUntil))
            getString(R.string.pause_active, time)
        } else {
            getString(R.string.pause_none)
        }
    }

    /**
     * Starting a pause clears any pass in the same change, and giveExtraTime clears any pause, so
     * the two never run together after either action. Picking 30 sends now + 1,800,000 ms.
     */
    private fun pauseNow() {
        val options = listOf(15, 30, 60, 120)
        val labels = options.map { Durations.format(this, it) }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.pause_for)
            .setItems(labels) { _, which ->
                val until = System.currentTimeMillis() + options[which] * 60_000L
                saveRules(JSONObject().put("pauseUntil", until).put("passUntil", 0L))
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // ---- Prayer gaps ----

    private fun pickPrayerPlace() {
        // The dialog lists the saved places first and then the built-in cities, and the tapped
        // index is split the same way. With 2 saved places, index 3 picks PrayerCities.all[1].
        val saved = snapshot?.rules?.places.orEmpty()
        val labels = saved.map { getString(R.string.prayer_saved_place, it.name) } +
            PrayerCities.all.map { it.name }
        AlertDialog.Builder(this)
            .setTitle(R.string.prayer_place_title)
            .setItems(labels.toTypedArray()) { _, which ->
                if (which < saved.size) {
                    // A saved place keeps the currently chosen calculation method; only a city
                    // replaces it.
                    val place = saved[which]
                    prayerPlace = place.name
                    prayerLat = place.lat
                    prayerLng = place.lng
                } else {
                    val city = PrayerCities.all[which - saved.size]
                    prayerPlace = city.name
                    prayerLat = city.lat
                    prayerLng = city.lng
                    // A city brings its own calculation method.
                    prayerMethod = city.method
                }
                updatePrayerViews()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun pickPrayerMethod() {
        // The label array must list methods in the same order as Method.entries, because the
        // checked item and the chosen method are both found by index.
        val methods = PrayerTimes.Method.entries
        val labels = resources.getStringArray(R.array.prayer_methods)
        AlertDialog.Builder(this)
            .setTitle(R.string.prayer_method_title)
            .setSingleChoiceItems(labels, methods.indexOf(prayerMethod)) { dialog, which ->
                prayerMethod = methods[which]
                updatePrayerViews()
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun updatePrayerViews() {
        btnPrayerPlace.text = if (prayerPlace.isEmpty()) {
            getString(R.string.prayer_place_none)
        } else {
            getString(R.string.prayer_place, prayerPlace)
        }
        // The label is taken from the same array by prayerMethod.ordinal, so the same ordering
        // rule applies here.
        btnPrayerMethod.text = getString(
            R.string.prayer_method,
            resources.getStringArray(R.array.prayer_methods)[prayerMethod.ordinal]
        )
        if (prayerPlace.isEmpty()) {
            tvPrayerTimes.visibility = View.GONE
            return
        }
        // Today's times for the chosen place and method.
        val today = LocalDate.now()
        val times = PrayerTimes.forDay(
            today, prayerLat, prayerLng, prayerMethod
        )
        val names = resources.getStringArray(com.eldevan.guard.common.R.array.fg_prayer_names)
        // times and the names array are read by the same index. Negative times are left out, and
        // the rest are joined as name and hh:mm.
        val line = times.indices.filter { times[it] >= 0 }
            .joinToString(" · ") { names[it] + " " + RulesData.formatTime(times[it]) }
        tvPrayerTimes.text = getString(R.string.prayer_today, line)
        tvPrayerTimes.visibility = View.VISIBLE
    }

    // ---- The form ----

    private fun showForm(rules: RulesData) {
        // Overwrites any unsaved edits. It runs only from load, so rule changes sent through
        // send() leave what the parent is typing in place.
        etLimit.setText(rules.dailyLimitMinutes.toString())
        etWeekendLimit.setText(rules.weekendLimitMinutes.toString())
        (if (rules.weekendDays == SAT_SUN) rbSatSun else rbFriSat).isChecked = true
        swBedtime.isChecked = rules.bedtimeEnabled
        swStudy.isChecked = rules.studyEnabled
        swApproveNew.isChecked = rules.approveNewApps
        swSafeBrowsing.isChecked = rules.safeBrowsing
        swLocationSharing.isChecked = rules.locationSharing
        swSettingsLock.isChecked = rules.settingsLock
        swCallLog.isChecked = rules.callLog
        swBrowsing.isChecked = rules.browsingHistory
        swSafeSearch.isChecked = rules.safeSearch
        swYoutube.isChecked = rules.youtubeRestricted
        swLocationAuto.isChecked = rules.locationAuto
        swLocationHistory.isChecked = rules.locationHistory
        // Set directly, for the reason given at the sharing switch's listener.
        swLocationAuto.isEnabled = rules.locationSharing
        swLocationHistory.isEnabled = rules.locationSharing
        etPhone.setText(rules.parentPhone)

        bedtimeStart = rules.bedtimeStart
        bedtimeEnd = rules.bedtimeEnd
        studyStart = rules.studyStart
        studyEnd = rules.studyEnd
        // The time fields must be set before this call, since the buttons are labelled from them.
        updateTimeButtons()

        swPrayer.isChecked = rules.prayer.enabled
        etPrayerMinutes.setText(rules.prayer.minutes.toString())
        prayerPlace = rules.prayer.place
        prayerLat = rules.prayer.lat
        prayerLng = rules.prayer.lng
        // The rules keep the method as a key string, which Method.of turns back into the enum that
        // saveForm sends out again as prayerMethod.key.
        prayerMethod = PrayerTimes.Method.of(rules.prayer.method)
        updatePrayerViews()
    }

    /**
     * Builds on whichever is later, the current pass end or now. A pass ending in 20 minutes plus
     * 30 ends in 50; an expired pass plus 30 ends 30 minutes from now.
     */
    private fun giveExtraTime(minutes: Int) {
        val base = maxOf(snapshot?.rules?.passUntil ?: 0L, System.currentTimeMillis())
        saveRules(
            JSONObject()
                .put("passUntil", base + minutes * 60_000L)
                .put("pauseUntil", 0L)
        )
    }

    // ---- Requests from the child ----

    private fun showRequests(s: ChildSnapshot) {
        // Reuses the pending-app row layout and relabels its two buttons as approve and deny.
        requestsList.removeAllViews()
        groupRequests.visibility = if (s.requests.isEmpty()) View.GONE else View.VISIBLE
        for (req in s.requests) {
            val row = layoutInflater.inflate(R.layout.item_pending, requestsList, false)
            // Task requests name the task; others show the time asked for and the reason.
            val minutes = Durations.format(this, req.minutes)
            // A task request whose task is no longer in the rules shows a placeholder title. Other
            // requests show the time asked for and the reason, and a blank reason is dropped.
            row.findViewById<TextView>(R.id.tvApp).text = if (req.kind == "task") {
                val title = s.rules.tasks.find { it.id == req.taskId }?.title
                    ?: getString(R.string.task_removed)
                getString(R.string.request_task, title, minutes)
            } else {
                listOf(getString(R.string.request_time_label, minutes), req.reason)
                    .filter { it.isNotBlank() }
                    .joinToString("\n")
            }
            row.findViewById<Button>(R.id.btnAllow).apply {
                setText(R.string.approve)
                setOnClickListener { decideRequest(req.id, true) }
            }
            row.findViewById<Button>(R.id.btnKeepBlocked).apply {
                setText(R.string.deny)
                setOnClickListener { decideRequest(req.id, false) }
            }
            requestsList.addView(row)
        }
    }

    /**
     * Unlike decide, this does not go through send; on success it reloads the whole snapshot, so
     * the request list is fetched again.
     */
    private fun decideRequest(id: Long, approve: Boolean) {
        Bg.run({
            child.api().post("/api/parent/request", JSONObject().put("id", id).put("approve", approve))
        }) { result ->
            if (isDestroyed) return@run
            result.onSuccess { load() }.onFailure { handleError(it) }
        }
    }

    /** Sets, changes or removes the parent PIN that guards the child's settings. */
    private fun editPin() {
        // 20 dp in pixels: at density 2.0 this is 40 px on the sides and 20 px on top.
        val padding = (20 * resources.displayMetrics.density).toInt()
        val first = makePinField(R.string.pin_new)
        val second = makePinField(R.string.pin_repeat)
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding / 2, padding, 0)
            addView(first)
            addView(second)
        }
        val builder = AlertDialog.Builder(this)
            .setTitle(R.string.pin_title)
            .setMessage(R.string.pin_message)
            .setView(box)
            .setPositiveButton(R.string.save, null)
            .setNegativeButton(R.string.cancel, null)
        // Removal is only offered when a PIN is set, and it sends an empty pin.
        if (!snapshot?.rules?.pinHash.isNullOrEmpty()) {
            builder.setNeutralButton(R.string.pin_remove) { _, _ ->
                saveRules(JSONObject().put("pin", ""))
            }
        }
        val dialog = builder.show()
        // Validate before closing, so a wrong entry stays in the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val pin = first.text.toString()
            when {
                // Exactly 4 to 8 digits: 1234 passes, while 123 and 12a4 each show the invalid-PIN
                // message.
                !pin.matches(Regex("^\\d{4,8}$")) ->
                    Toast.makeText(this, R.string.pin_invalid, Toast.LENGTH_LONG).show()
                pin != second.text.toString() ->
                    Toast.makeText(this, R.string.pin_mismatch, Toast.LENGTH_LONG).show()
                else -> {
                    saveRules(JSONObject().put("pin", pin))
                    dialog.dismiss()
                }
            }
        }
    }

    /**
     * Numeric keyboard with masked input.
     */
    private fun makePinField(hint: Int) = EditText(this).apply {
        setHint(hint)
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
    }

    /**
     * Blank or non-numeric text counts as 0, and the result is clamped to one day: 2000 becomes
     * 1440 and -5 becomes 0.
     */
    private fun minutesOf(edit: EditText): Int =
        (edit.text.toString().toIntOrNull() ?: 0).coerceIn(0, 1440)

    /**
     * Sends every form field in one change. The app lists, sites, limits, places and tasks are not
     * part of it; the pickers send those on their own.
     */
    private fun saveForm() {
        val weekendDays = if (rbSatSun.isChecked) SAT_SUN else FRI_SAT
        // Prayer gaps can't be turned on without a place, since their times are worked out from
        // its coordinates.
        if (swPrayer.isChecked && prayerPlace.isEmpty()) {
            Toast.makeText(this, R.string.prayer_need_place, Toast.LENGTH_LONG).show()
            return
        }

        // Prayer minutes default to 15 when the field is not a number and are clamped to 5..60, so
        // 90 becomes 60.
        val prayer = JSONObject()
            .put("enabled", swPrayer.isChecked)
            .put("minutes", (etPrayerMinutes.text.toString().toIntOrNull() ?: 15).coerceIn(5, 60))
            .put("method", prayerMethod.key)
        // With no place chosen, the place, lat and lng keys are left out of the prayer object
        // entirely.
        if (prayerPlace.isNotEmpty()) {
            prayer.put("place", prayerPlace).put("lat", prayerLat).put("lng", prayerLng)
        }

        val changes = JSONObject()
            .put("dailyLimitMinutes", minutesOf(etLimit))
            .put("weekendLimitMinutes", minutesOf(etWeekendLimit))
            .put("weekendDays", JSONArray(weekendDays.sorted()))
            .put("bedtimeEnabled", swBedtime.isChecked)
            .put("bedtimeStart", bedtimeStart)
            .put("bedtimeEnd", bedtimeEnd)
            .put("studyEnabled", swStudy.isChecked)
            .put("studyStart", studyStart)
            .put("studyEnd", studyEnd)
            .put("approveNewApps", swApproveNew.isChecked)
            .put("safeBrowsing", swSafeBrowsing.isChecked)
            .put("locationSharing", swLocationSharing.isChecked)
            .put("safeSearch", swSafeSearch.isChecked)
            .put("settingsLock", swSettingsLock.isChecked)
            .put("callLog", swCallLog.isChecked)
            .put("browsingHistory", swBrowsing.isChecked)
            .put("youtubeRestricted", swYoutube.isChecked)
            .put("locationAuto", swLocationAuto.isChecked)
            .put("locationHistory", swLocationHistory.isChecked)
            .put("parentPhone", etPhone.text.toString().trim())
            .put("prayer", prayer)

        saveRules(changes)
    }

    /** Sends a rule change and shows the child's rules as the server now has them. */
    private fun saveRules(changes: JSONObject) {
        send { child.api().put("/api/parent/rules", changes) }
    }

    /** Runs a request whose answer carries the child's rules, and shows them. */
    private fun send(request: () -> JSONObject) {
        // The answer must contain a rules object. That object replaces only snapshot.rules; usage,
        // apps and requests keep their last loaded values until the next load.
        pbLoading.visibility = View.VISIBLE
        Bg.run(request) { result ->
            if (isDestroyed) return@run
            pbLoading.visibility = View.GONE
            result.onSuccess {
                val rules = RulesData.fromJson(it.getJSONObject("rules"))
                // Before the first load the snapshot is null, so it stays null and nothing is
                // redrawn, though the saved toast still shows.
                snapshot = snapshot?.copy(rules = rules)
                snapshot?.let { s -> showReport(s) }
                Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show()
            }.onFailure { handleError(it) }
        }
    }

    // ---- Pickers ----

    private val pickBlocked = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val (shown, selected) = pickedApps(result.resultCode, result.data) ?: return@registerForActivityResult
        // Merges the picker's answer into the full set: drop every package the picker showed, then
        // add back the selected ones. Blocked {a,b,c}, shown {b,c,d}, selected {c,d} gives
        // {a,c,d}, so packages the picker never listed are kept.
        val blocked = (snapshot?.rules?.blockedApps ?: return@registerForActivityResult) - shown + selected
        saveRules(JSONObject().put("blockedApps", JSONArray(blocked.toList())))
    }

    /**
     * Same merge as pickBlocked, applied to the educational-app set.
     */
    private val pickEducational = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val (shown, selected) = pickedApps(result.resultCode, result.data) ?: return@registerForActivityResult
        val educational = (snapshot?.rules?.educationalApps ?: return@registerForActivityResult) - shown + selected
        saveRules(JSONObject().put("educationalApps", JSONArray(educational.toList())))
    }

    private val editLimits = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data = result.data ?: return@registerForActivityResult
        // A cancelled edit sends nothing.
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val packages = data.getStringArrayListExtra(AppLimitsActivity.EXTRA_LIMIT_PACKAGES).orEmpty()
        val minutes = data.getIntArrayExtra(AppLimitsActivity.EXTRA_LIMIT_MINUTES) ?: intArrayOf()
        val limits = JSONObject()
        // The two extras are parallel lists read by index; a package without a matching minute
        // count gets 0. The whole appLimits map is replaced.
        packages.forEachIndexed { i, pkg -> limits.put(pkg, minutes.getOrElse(i) { 0 }) }
        saveRules(JSONObject().put("appLimits", limits))
    }

    private val editBlockedSites = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val sites = result.data?.getStringArrayListExtra(SitesActivity.EXTRA_SITES) ?: return@registerForActivityResult
        // The returned list replaces the stored site list; a cancelled editor sends nothing.
        if (result.resultCode == RESULT_OK) {
            saveRules(JSONObject().put("blockedSites", JSONArray(sites)))
        }
    }

    private val editAllowedSites = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val sites = result.data?.getStringArrayListExtra(SitesActivity.EXTRA_SITES) ?: return@registerForActivityResult
        if (result.resultCode == RESULT_OK) {
            saveRules(JSONObject().put("allowedSites", JSONArray(sites)))
        }
    }

    private val editTasks = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val json = result.data?.getStringExtra(TasksActivity.EXTRA_TASKS) ?: return@registerForActivityResult
        if (result.resultCode == RESULT_OK) {
            // The returned string is parsed into a JSONArray and replaces the whole task list.
            saveRules(JSONObject().put("tasks", JSONArray(json)))
        }
    }

    private val editPlaces = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val json = result.data?.getStringExtra(PlacesActivity.EXTRA_PLACES) ?: return@registerForActivityResult
        if (result.resultCode == RESULT_OK) {
            // Replaces the whole place list with the one the editor returns.
            saveRules(JSONObject().put("places", JSONArray(json)))
        }
    }

    /**
     * Returns null when the picker was cancelled or returned no data. Otherwise it returns the
     * packages it showed and those left selected, which the callers need to merge.
     */
    private fun pickedApps(resultCode: Int, data: Intent?): Pair<Set<String>, Set<String>>? {
        val intent = data ?: return null
        if (resultCode != RESULT_OK) return null
        val shown = intent.getStringArrayListExtra(AppPickerActivity.EXTRA_SHOWN).orEmpty().toSet()
        val selected = intent.getStringArrayListExtra(AppPickerActivity.EXTRA_SELECTED).orEmpty().toSet()
        return shown to selected
    }

    /**
     * The app list comes from the last report. It is empty before the first load or when the
     * report has none, and then a toast explains why no picker opens.
     */
    private fun appListOrWarn(): List<AppInfo>? {
        val apps = snapshot?.apps.orEmpty()
        if (apps.isEmpty()) {
            Toast.makeText(this, R.string.no_app_list, Toast.LENGTH_LONG).show()
            return null
        }
        return apps
    }

    /**
     * Packages and labels go out as parallel lists, so the picker pairs them by index.
     */
    private fun openPicker(launcher: ActivityResultLauncher<Intent>, title: Int, selected: Set<String>) {
        val apps = appListOrWarn() ?: return
        launcher.launch(
            Intent(this, AppPickerActivity::class.java)
                .putExtra(AppPickerActivity.EXTRA_TITLE, getString(title))
                .putStringArrayListExtra(AppPickerActivity.EXTRA_PACKAGES, ArrayList(apps.map { it.pkg }))
                .putStringArrayListExtra(AppPickerActivity.EXTRA_LABELS, ArrayList(apps.map { it.label }))
                .putStringArrayListExtra(AppPickerActivity.EXTRA_SELECTED, ArrayList(selected))
        )
    }

    /**
     * Current limits go out as a key list and a value array taken from the same map, read by
     * index; editLimits reads the result back the same way.
     */
    private fun openLimits() {
        val apps = appListOrWarn() ?: return
        val limits = snapshot?.rules?.appLimits.orEmpty()
        editLimits.launch(
            Intent(this, AppLimitsActivity::class.java)
                .putStringArrayListExtra(AppLimitsActivity.EXTRA_PACKAGES, ArrayList(apps.map { it.pkg }))
                .putStringArrayListExtra(AppLimitsActivity.EXTRA_LABELS, ArrayList(apps.map { it.label }))
                .putStringArrayListExtra(AppLimitsActivity.EXTRA_LIMIT_PACKAGES, ArrayList(limits.keys))
                .putExtra(AppLimitsActivity.EXTRA_LIMIT_MINUTES, limits.values.toIntArray())
        )
    }

    /**
     * The same screen edits both site lists; the launcher decides which rule its result replaces.
     */
    private fun openSites(launcher: ActivityResultLauncher<Intent>, title: Int, sites: Set<String>) {
        launcher.launch(
            Intent(this, SitesActivity::class.java)
                .putExtra(SitesActivity.EXTRA_TITLE, getString(title))
                .putStringArrayListExtra(SitesActivity.EXTRA_SITES, ArrayList(sites))
        )
    }

    /**
     * Does not touch the rules or reload; the only feedback is a toast.
     */
    private fun ring() {
        Bg.run({ child.api().post("/api/parent/ring") }) { result ->
            if (isDestroyed) return@run
            Toast.makeText(
                this,
                if (result.isSuccess) R.string.ring_requested else com.eldevan.guard.common.R.string.fg_network_error,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * On success, or on a 401 that shows the server has already dropped the link, the child is
     * removed from Prefs and the screen closes. Any other failure only shows a toast.
     */
    private fun confirmUnlink() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.unlink_title, child.name))
            .setMessage(R.string.unlink_message)
            .setPositiveButton(R.string.unlink) { _, _ ->
                Bg.run({ child.api().delete("/api/parent/child") }) { result ->
                    if (isDestroyed) return@run
                    // A 401 means the server no longer knows this device: forget it too.
                    val gone = result.isSuccess ||
                        (result.exceptionOrNull() as? ApiException)?.code == 401
                    if (gone) {
                        prefs.remove(child.deviceId)
                        finish()
                    } else {
                        Toast.makeText(this, com.eldevan.guard.common.R.string.fg_network_error, Toast.LENGTH_LONG).show()
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Used by load, send and decideRequest. A 401 never removes the child by itself; the parent
     * has to confirm.
     */
    private fun handleError(error: Throwable) {
        if (error is ApiException && error.code == 401) {
            // The device is no longer linked: offer to remove it.
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.unlinked_message, child.name))
                .setPositiveButton(R.string.remove) { _, _ ->
                    prefs.remove(child.deviceId)
                    finish()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        } else {
            Toast.makeText(this, com.eldevan.guard.common.R.string.fg_network_error, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * 24-hour dialog opened on the current value: 1290 opens at 21:30. After the setter runs, the
     * button labels are refreshed.
     */
    private fun pickTime(current: Int, onPicked: (Int) -> Unit) {
        TimePickerDialog(this, { _, hour, minute ->
            onPicked(hour * 60 + minute)
            updateTimeButtons()
        }, current / 60, current % 60, true).show()
    }

    private fun updateTimeButtons() {
        btnBedtimeStart.text = getString(R.string.time_from, RulesData.formatTime(bedtimeStart))
        btnBedtimeEnd.text = getString(R.string.time_to, RulesData.formatTime(bedtimeEnd))
        btnStudyStart.text = getString(R.string.time_from, RulesData.formatTime(studyStart))
        btnStudyEnd.text = getString(R.string.time_to, RulesData.formatTime(studyEnd))
    }

    /**
     * Converts epoch milliseconds to minutes since midnight in the device's time zone: 14:05 local
     * gives 845.
     */
    private fun minuteOfDay(epochMillis: Long): Int {
        val c = Calendar.getInstance().apply { timeInMillis = epochMillis }
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
    }
}
