/*
 * Exercises ChildActivity, the screen for one linked child, against AppTest's fake server. Each
 * test links device "d1", answers the child snapshot GET, launches the screen and waits for the
 * loading spinner to go before acting. Tests then click controls and answer the follow-up requests
 * with canned JSON or error codes. They check what the screen shows and the JSON, auth header and
 * number of requests it sent. restoreZone puts back the default time zone captured when the
 * instance was created, because one test switches to UTC.
 */
package com.eldevan.guard.parent

import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.eldevan.guard.common.Durations
import com.eldevan.guard.common.PrayerSettings
import com.eldevan.guard.common.PrayerTimes
import com.eldevan.guard.common.R as CR
import com.eldevan.guard.common.RulesData
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ChildTest : AppTest() {
    /**
     * Captured when JUnit creates the instance for a test, before that test can change the default
     * zone.
     */
    private val zone = TimeZone.getDefault()
    /**
     * Key for fake.on and fake.last, holding method and path in one string.
     */
    private val rules = "PUT /api/parent/rules"
    private val late = 4102507800000L // 2100-01-01 17:30 UTC

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /**
     * code lets a test make the snapshot GET fail, for example 401 for a child the server no
     * longer knows.
     */
    private fun open(snapshot: String, code: Int = 200): ChildActivity {
        link()
        fake.on("GET /api/parent/child", snapshot, code)
        val s = launch(ChildActivity::class.java, "d1")
        // Fields are filled only once pbLoading is GONE; checks made before that would see an
        // empty screen.
        waitFor { s.findViewById<View>(R.id.pbLoading).visibility == View.GONE }
        return s
    }

    /**
     * Clicks item i in the list of the latest dialog, as a user choosing an option.
     */
    private fun pick(i: Int) = dialog().listView.performItemClick(null, i, 0L)
    /**
     * Rows are the direct children of the LinearLayout, in the order shown.
     */
    private fun row(list: View, i: Int) = (list as LinearLayout).getChildAt(i)
    private fun rowText(list: View, i: Int) = row(list, i).findViewById<TextView>(R.id.tvApp).text.toString()
    /**
     * Collects every EditText below v depth-first, in layout order; the PIN dialog's fields come
     * out as entry first, then its repeat.
     */
    private fun fields(v: View): List<EditText> =
        if (v is EditText) listOf(v) else (0 until ((v as? ViewGroup)?.childCount ?: 0)).flatMap { fields((v as ViewGroup).getChildAt(it)) }

    @Test
    fun dashboardShowsTheChildAndClosesWithoutOne() {
        // A device id that was never linked makes the screen finish at once, without sending any
        // request.
        assertTrue(launch(ChildActivity::class.java, "nobody").isFinishing)
        assertTrue(fake.requests.isEmpty())
        // The status date is today's local date, so the snapshot's usage counts as today's.
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // org.json accepts the unquoted keys. serverTime minus lastSeen is 300000 ms, the gap the
        // last-seen check rebuilds. serviceEnabled false raises the protection warning, and the
        // 0-minute app is left out of the top-apps text.
        val s = open("""{name:"Sara B",serverTime:1000000000000,lastSeen:999999700000,
            status:{date:"$day",usedMinutes:90,serviceEnabled:false,usageAccess:true,
              topApps:[{label:"YouTube",minutes:60},{pkg:"com.x",minutes:0}]},
            rules:{dailyLimitMinutes:120,weekendLimitMinutes:120,blockedApps:["a","b"],pendingApps:["p"]}}""")
        assertEquals("Bearer token-d1", fake.last("GET /api/parent/child")!!.auth)
        assertEquals("Sara B", s.text(R.id.tvName))
        // The name from the snapshot is also written into the stored linked child.
        assertEquals("Sara B", prefs.child("d1")!!.name)
        assertEquals(str(R.string.used_of_limit, Durations.format(app, 90), Durations.format(app, 120)), s.text(R.id.tvUsage))
        assertEquals("• YouTube: " + Durations.format(app, 60), s.text(R.id.tvTopApps))
        // The relative time is measured from the server's clock, not the device's: a span of 0 to
        // 300000 ms matches the gap in the snapshot.
        assertEquals(str(R.string.last_seen, DateUtils.getRelativeTimeSpanString(0, 300_000, DateUtils.MINUTE_IN_MILLIS)), s.text(R.id.tvSeen))
        assertEquals(str(R.string.warn_protection_off), s.text(R.id.tvWarning))
        assertEquals(View.VISIBLE, s.findViewById<View>(R.id.tvWarning).visibility)
        assertEquals(View.VISIBLE, s.findViewById<View>(R.id.groupPending).visibility)
        // The button counts only the two blocked apps; the pending one is shown separately.
        assertEquals(str(R.string.blocked_apps_button, 2), s.text(R.id.btnApps))
    }

    @Test
    fun pendingAppIsAllowedAndTheListRedrawn() {
        // Only com.game has a label among the reported apps.
        val s = open("""{rules:{pendingApps:["com.game","com.chat"]},apps:[{pkg:"com.game",label:"Game"}]}""")
        val list = s.findViewById<View>(R.id.pendingList)
        assertEquals("Game", rowText(list, 0))
        // The answer carries the remaining pending list, and the screen redraws its rows from that
        // list.
        fake.on("POST /api/parent/pending", """{rules:{pendingApps:["com.chat"]}}""")
        row(list, 0).findViewById<View>(R.id.btnAllow).performClick()
        // The row count drops only once the answer has been applied.
        waitFor { (list as LinearLayout).childCount == 1 }
        assertEquals("""{"pkg":"com.game","approve":true}""", fake.last("POST /api/parent/pending")!!.json.toString())
        // An app the device never listed shows its package; a failed answer keeps the row.
        assertEquals("com.chat", rowText(list, 0))
        fake.on("POST /api/parent/pending", code = 500)
        row(list, 0).findViewById<View>(R.id.btnKeepBlocked).performClick()
        // Keep blocked sends approve false; with a 500 answer the row stays in place.
        waitFor { toast() == str(CR.string.fg_network_error) }
        assertFalse(fake.last("POST /api/parent/pending")!!.json.getBoolean("approve"))
        assertEquals("com.chat", rowText(list, 0))
    }

    @Test
    fun extraTimeStacksAndPauseEndsThePass() {
        // In UTC, the pass end time formats as 17:30.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val s = open("{}")
        assertEquals(str(R.string.pass_none), s.text(R.id.tvPass))
        fake.on(rules, "{rules:{passUntil:$late}}")
        // t is taken before the click, so the sent passUntil is at least t plus 30 minutes; the
        // 10-second window covers the delay before the request is built.
        var t = System.currentTimeMillis()
        s.click(R.id.btnPass30)
        waitFor { s.text(R.id.tvPass) == str(R.string.pass_active, "17:30") }
        var sent = fake.last(rules)!!.json
        assertTrue(sent.getLong("passUntil") - t - 1_800_000 in 0..10_000)
        // A pass sends pauseUntil 0. The pause further down likewise sends passUntil 0, so the two
        // never run together.
        assertEquals(0L, sent.getLong("pauseUntil"))
        assertEquals(str(R.string.saved), toast())
        // A running pass gets the time added at its end.
        s.click(R.id.btnPass30)
        // Its answer is shown before the pause goes out, so the two answers can't cross.
        waitFor { fake.requests.size == 3 && s.findViewById<View>(R.id.pbLoading).visibility == View.GONE }
        // The extra 30 minutes is added to the passUntil from the first answer, not to the current
        // time.
        assertEquals(late + 1_800_000, fake.last(rules)!!.json.getLong("passUntil"))

        fake.on(rules, "{rules:{pauseUntil:$late}}")
        t = System.currentTimeMillis()
        s.click(R.id.btnPause)
        // Item 1 of the pause dialog is the 30-minute choice, as the check on pauseUntil below
        // shows.
        pick(1)
        waitFor { s.text(R.id.tvPause) == str(R.string.pause_active, "17:30") }
        sent = fake.last(rules)!!.json
        assertTrue(sent.getLong("pauseUntil") - t - 1_800_000 in 0..10_000)
        assertEquals(0L, sent.getLong("passUntil"))
        // The pause answer carries no passUntil, so the pass label returns to none.
        assertEquals(str(R.string.pass_none), s.text(R.id.tvPass))
    }

    @Test
    fun prayerCityAndMethodShowTodaysTimesAndAreSaved() {
        val s = open("""{rules:{places:[{id:"h",name:"Home",lat:1,lng:2}]}}""")
        // Index 24 in PrayerCities.all is dialog item 25, because the one saved place comes first.
        val cairo = PrayerCities.all[24]
        s.click(R.id.btnPrayerPlace)
        pick(25) // after the one saved place
        assertEquals(str(R.string.prayer_place, cairo.name), s.text(R.id.btnPrayerPlace))
        val methods = app.resources.getStringArray(R.array.prayer_methods)
        // Picking that city switched the method shown to EGYPT without the method dialog being
        // used.
        assertEquals(str(R.string.prayer_method, methods[PrayerTimes.Method.EGYPT.ordinal]), s.text(R.id.btnPrayerMethod))
        s.click(R.id.btnPrayerMethod)
        pick(PrayerTimes.Method.MWL.ordinal)
        assertEquals(str(R.string.prayer_method, methods[PrayerTimes.Method.MWL.ordinal]), s.text(R.id.btnPrayerMethod))
        // The expected times come from the same PrayerTimes code, for today and the city's
        // coordinates.
        val times = PrayerTimes.forDay(LocalDate.now(), cairo.lat, cairo.lng, PrayerTimes.Method.MWL)
        val names = app.resources.getStringArray(CR.array.fg_prayer_names)
        assertEquals(str(R.string.prayer_today, times.indices.joinToString(" · ") { names[it] + " " + RulesData.formatTime(times[it]) }),
            s.text(R.id.tvPrayerTimes))

        fake.on(rules, "{rules:{}}")
        s.click(R.id.swPrayer)
        // 99 minutes is sent as 60, the value in the expected PrayerSettings.
        s.type(R.id.etPrayerMinutes, "99")
        s.click(R.id.btnSave)
        // The prayer object carries the city's name and coordinates, not the saved place.
        assertEquals(PrayerSettings(true, 60, "mwl", cairo.name, cairo.lat, cairo.lng).toJson().toString(),
            waitForRequest(rules).json.getJSONObject("prayer").toString())
    }

    @Test
    fun savesTheFormAndRefusesPrayerLockWithoutPlace() {
        val s = open("{rules:{}}")
        fake.on(rules, "{rules:{}}")
        // 2000 minutes is sent as 1440, a full day, and -5 is sent as 0.
        s.type(R.id.etLimit, "2000")
        s.type(R.id.etWeekendLimit, "-5")
        s.click(R.id.rbSatSun)
        // Switching study on also sends bedtime enabled, with a start of 21*60 minutes after
        // midnight.
        s.click(R.id.swStudy)
        // The surrounding spaces are trimmed from the phone number.
        s.type(R.id.etPhone, " 0555 ")
        s.click(R.id.btnSave)
        val sent = waitForRequest(rules).json
        assertEquals(1440, sent.getInt("dailyLimitMinutes"))
        assertEquals(0, sent.getInt("weekendLimitMinutes"))
        assertEquals("[0,6]", sent.getJSONArray("weekendDays").toString())
        assertTrue(sent.getBoolean("studyEnabled") && sent.getBoolean("bedtimeEnabled"))
        assertEquals(21 * 60, sent.getInt("bedtimeStart"))
        assertEquals("0555", sent.getString("parentPhone"))
        // With the prayer lock off, the prayer object has no place key.
        assertFalse(sent.getJSONObject("prayer").has("place"))
        waitFor { toast() == str(R.string.saved) }

        s.click(R.id.swPrayer)
        // This snapshot has no saved places and no city was picked, so the save is refused with a
        // toast.
        s.click(R.id.btnSave)
        assertEquals(str(R.string.prayer_need_place), toast())
        // The short wait would catch a late request; the count stays at the GET plus the first
        // PUT.
        Thread.sleep(100)
        assertEquals(2, fake.requests.size)
    }

    @Test
    fun approvingARequestReloadsTheDashboard() {
        // Request 8 names a task id that the rules do not contain, so its row uses the
        // task_removed text.
        val s = open("""{requests:[{id:7,kind:"time",minutes:30,reason:"homework"},{id:8,kind:"task",taskId:"gone",minutes:15}]}""")
        val list = s.findViewById<View>(R.id.requestsList)
        assertEquals(str(R.string.request_time_label, Durations.format(app, 30)) + "\nhomework", rowText(list, 0))
        assertEquals(str(R.string.request_task, str(R.string.task_removed), Durations.format(app, 15)), rowText(list, 1))
        val approve = row(list, 0).findViewById<TextView>(R.id.btnAllow)
        assertEquals(str(R.string.approve), approve.text.toString())
        fake.on("POST /api/parent/request")
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // The reloaded snapshot has no requests, which hides groupRequests once it is shown.
        fake.on("GET /api/parent/child", """{rules:{weekendLimitMinutes:120,bonus:{date:"$day",minutes:30}}}""")
        approve.performClick()
        waitFor { s.findViewById<View>(R.id.groupRequests).visibility == View.GONE }
        assertEquals("""{"id":7,"approve":true}""", fake.last("POST /api/parent/request")!!.json.toString())
        // The approved minutes are today's bonus, which the limit shown includes.
        assertEquals(str(R.string.used_of_limit, Durations.format(app, 0), Durations.format(app, 150)), s.text(R.id.tvUsage))
    }

    @Test
    fun pinIsCheckedBeforeItIsSent() {
        val s = open("{}")
        assertEquals(str(R.string.pin_not_set), s.text(R.id.btnPin))
        fake.on(rules, """{rules:{pinHash:"h"}}""")
        s.click(R.id.btnPin)
        val d = dialog()
        // The PIN dialog's two fields, in layout order: the PIN, then its repeat.
        val (a, b) = fields(d.window!!.decorView)
        val ok = d.getButton(BUTTON_POSITIVE)
        // Three digits is refused as invalid before anything is sent.
        a.setText("123"); b.setText("123"); ok.performClick()
        assertEquals(str(R.string.pin_invalid), toast())
        a.setText("1234"); b.setText("1235"); ok.performClick()
        assertEquals(str(R.string.pin_mismatch), toast())
        // Failed checks keep the dialog open; one request means only the opening GET was sent.
        assertTrue(d.isShowing)
        Thread.sleep(100)
        assertEquals(1, fake.requests.size)
        b.setText("1234"); ok.performClick()
        // The PIN goes out as entered, and the pinHash in the answer marks it as set.
        assertEquals("""{"pin":"1234"}""", waitForRequest(rules).json.toString())
        assertFalse(d.isShowing)
        waitFor { s.text(R.id.btnPin) == str(R.string.pin_set) }
        // With a PIN set, the dialog offers its removal.
        s.click(R.id.btnPin)
        dialog().getButton(BUTTON_NEUTRAL).performClick()
        waitFor { fake.requests.size == 3 }
        // Removal sends an empty pin string.
        assertEquals("", fake.last(rules)!!.json.getString("pin"))
    }

    @Test
    fun ringsAndReportsAFailure() {
        val s = open("{}")
        fake.on("POST /api/parent/ring")
        s.click(R.id.btnRing)
        waitFor { toast() == str(R.string.ring_requested) }
        assertEquals("Bearer token-d1", fake.last("POST /api/parent/ring")!!.auth)
        fake.on("POST /api/parent/ring", code = 500)
        s.click(R.id.btnRing)
        waitFor { toast() == str(CR.string.fg_network_error) }
    }

    @Test
    fun unlinksAndOffersRemovalWhenTheServerForgotTheChild() {
        val s = open("{}")
        fake.on("DELETE /api/parent/child", code = 500)
        s.click(R.id.btnUnlink)
        dialog().getButton(BUTTON_POSITIVE).performClick()
        // After a failed DELETE, the child stays stored and the screen stays open.
        waitFor { toast() == str(CR.string.fg_network_error) }
        assertNotNull(prefs.child("d1"))
        assertFalse(s.isFinishing)
        fake.on("DELETE /api/parent/child")
        s.click(R.id.btnUnlink)
        dialog().getButton(BUTTON_POSITIVE).performClick()
        waitFor { s.isFinishing }
        assertNull(prefs.child("d1"))

        // The body is empty, so the name in the dialog message can only come from the locally
        // stored child.
        val t = open("", 401)
        val d = dialog()
        assertEquals(str(R.string.unlinked_message, "Sara"), d.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Confirming removes the stored child and closes the screen.
        d.getButton(BUTTON_POSITIVE).performClick()
        waitFor { t.isFinishing }
        assertNull(prefs.child("d1"))
    }
}
