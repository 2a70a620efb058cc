/*
 * Tests the remaining parent screens: pairing by code, the call log, the browsing report with site
 * blocking, location, usage reports and the app PIN lock. Each test primes AppTest's fake server
 * and launches the screen. It then waits on a view state that the asynchronous load changes. Shown
 * text is compared with strings built the same way, with Arabic date patterns through at() and
 * durations through min(). The JSON and auth header of the requests are checked too.
 */
package com.eldevan.guard.parent

import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.eldevan.guard.common.Durations
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ScreensTest : AppTest() {

    /**
     * Arabic locale, with day, month name and hour:minute, matching how the screens show times.
     */
    private fun at(ms: Long) = SimpleDateFormat("d MMMM HH:mm", Locale("ar")).format(Date(ms))
    private fun min(m: Int) = Durations.format(app, m)
    /**
     * Location answer whose latest entry has fixed coordinates and the given time, so the maps URI
     * can be checked exactly.
     */
    private fun fix(time: Long) = JSONObject().put("latest", JSONObject().put("lat", 24.7136).put("lng", 46.6753).put("time", time))
    /**
     * Each row's text is its adapter item as a string.
     */
    private fun ListView.rows() = (0 until adapter.count).map { adapter.getItem(it).toString() }

    @Test
    fun pairsAChildByCode() {
        signIn()
        fake.on("POST /api/parent/pair", JSONObject().put("deviceId", "d7").put("token", "tok-7").put("name", "Omar").put("lastEventId", 12))
        val screen = launch(PairActivity::class.java)
        // After signIn(), the server field is hidden.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.tilServer).visibility)
        // Spaces are dropped, so "123 456" is sent as "123456".
        screen.type(R.id.etCode, "123 456")
        screen.click(R.id.btnPair)
        waitFor { screen.isFinishing }
        val sent = fake.last("POST /api/parent/pair")!!
        assertEquals("123456", sent.json.getString("code"))
        assertEquals("Bearer session-1", sent.auth)
        // The stored child holds device id, token, name and the fake server's URL.
        assertEquals(LinkedChild("d7", "tok-7", "Omar", fake.url), prefs.child("d7"))
        assertEquals(12L, prefs.lastEventId("d7"))
        assertEquals(str(R.string.paired, "Omar"), toast())
        val next = screen.started()!!
        assertEquals(ChildActivity::class.java.name, next.component!!.className)
        // ChildActivity then opens for the new device id.
        assertEquals("d7", next.getStringExtra("device_id"))
    }

    @Test
    fun pairingRefusesShortCodesAndNamesServerErrors() {
        // Signed in elsewhere: the session token must not go to another server.
        prefs.sessionToken = "session-1"
        prefs.serverUrl = "http://other.invalid"
        val screen = launch(PairActivity::class.java)
        screen.type(R.id.etServer, fake.url)
        // "12-345" has only five digits and is refused before any request.
        screen.type(R.id.etCode, "12-345")
        screen.click(R.id.btnPair)
        assertEquals(str(R.string.code_invalid), toast())
        assertTrue(fake.requests.isEmpty())

        screen.type(R.id.etCode, "123456")
        fake.on("POST /api/parent/pair", code = 404)
        screen.click(R.id.btnPair)
        waitFor { toast() == str(R.string.code_wrong) }
        // No auth header: the session token belongs to another server and is not sent to the typed
        // one.
        assertNull(fake.last("POST /api/parent/pair")!!.auth)
        // The button is enabled again after a failure; 404 gives code_wrong and 429 gives
        // too_many_attempts.
        assertTrue(screen.findViewById<View>(R.id.btnPair).isEnabled)
        fake.on("POST /api/parent/pair", code = 429)
        screen.click(R.id.btnPair)
        waitFor { toast() == str(R.string.too_many_attempts) }
        assertTrue(prefs.children.isEmpty())
        // Failed pairing neither adds a child nor changes the stored server URL.
        assertEquals("http://other.invalid", prefs.serverUrl)
    }

    @Test
    fun listsCallsAndSaysWhenTheLogIsOff() {
        link()
        val t = 1_709_647_620_000L
        val calls = JSONArray()
            .put(JSONObject().put("kind", "outgoing").put("name", "Mum").put("number", "0551").put("time", t).put("duration", 61))
            .put(JSONObject().put("kind", "missed").put("name", JSONObject.NULL).put("number", "0552").put("time", t).put("duration", 0))
            .put(JSONObject().put("kind", "other").put("name", " ").put("number", "0553").put("time", t).put("duration", 1))
        // A missed call with a JSON null name and an unknown kind with a blank name both show the
        // number; kind "other" shows as incoming.
        fake.on("GET /api/parent/calls", JSONObject().put("enabled", true).put("calls", calls))
        val list = launch(CallsActivity::class.java, "d1").findViewById<ListView>(R.id.list)
        waitFor { list.adapter != null }
        // Call durations are in seconds and are rounded up to minutes: 61 s shows as 2, 1 s as 1,
        // 0 s as 0.
        fun row(kind: Int, who: String, m: Int) = str(R.string.call_row, str(kind), who) + "\n" + str(R.string.call_detail, at(t), min(m))
        assertEquals(listOf(row(R.string.call_outgoing, "Mum", 2), row(R.string.call_missed, "0552", 0), row(R.string.call_incoming, "0553", 1)), list.rows())
        assertEquals("Bearer token-d1", fake.last("GET /api/parent/calls")!!.auth)

        fake.on("GET /api/parent/calls", JSONObject().put("enabled", false))
        val off = launch(CallsActivity::class.java, "d1")
        waitFor { off.findViewById<View>(R.id.pbLoading).visibility == View.GONE }
        // When the call log is off, the empty text says so instead of listing calls.
        assertEquals(str(R.string.calls_off), off.text(R.id.tvEmpty))
    }

    @Test
    fun browsingReportBlocksATappedSite() {
        link()
        fun site(date: String, domain: String, n: Int) = JSONObject().put("date", date).put("domain", domain).put("count", n)
        // Sites are grouped by date, with a header row before each day in the order the server
        // gave.
        fake.on("GET /api/parent/browsing", JSONObject().put("enabled", true).put("sites",
            JSONArray().put(site("2024-03-05", "a.com", 3)).put(site("2024-03-05", "b.com", 1)).put(site("2024-03-04", "c.com", 2))))
        fake.on("GET /api/parent/child", JSONObject().put("rules", JSONObject().put("blockedSites", JSONArray().put("x.com"))))
        fake.on("PUT /api/parent/rules")
        val list = launch(BrowsingActivity::class.java, "d1").findViewById<ListView>(R.id.list)
        waitFor { list.adapter != null }
        val raw = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        fun day(d: String) = "— " + SimpleDateFormat("EEEE d MMMM", Locale("ar")).format(raw.parse(d)!!) + " —"
        assertEquals(listOf(day("2024-03-05"), str(R.string.browsing_row, "a.com", 3), str(R.string.browsing_row, "b.com", 1),
            day("2024-03-04"), str(R.string.browsing_row, "c.com", 2)), list.rows())

        // Row 3 is a day header, and tapping it opens nothing.
        list.performItemClick(null, 3, 3)
        assertNull(ShadowDialog.getLatestDialog())
        list.performItemClick(null, 4, 4)
        dialog().getButton(BUTTON_POSITIVE).performClick()
        waitFor { toast() == str(R.string.browsing_blocked, "c.com") }
        val put = fake.last("PUT /api/parent/rules")!!
        // c.com is appended to the blocked sites read from the child snapshot, keeping x.com, and
        // only that key is sent.
        assertEquals("{\"blockedSites\":[\"x.com\",\"c.com\"]}", put.body)
        assertEquals("Bearer token-d1", put.auth)
    }

    @Test
    fun showsLocationOpensMapsAndLocatesAgain() {
        link()
        val t1 = 1_709_647_620_000L
        fake.on("GET /api/parent/location", fix(t1))
        fake.on("POST /api/parent/locate")
        val screen = launch(LocationActivity::class.java, "d1")
        waitFor { screen.findViewById<View>(R.id.btnOpenMaps).isEnabled }
        assertEquals(str(R.string.location_when, at(t1)), screen.text(R.id.tvWhen))
        screen.click(R.id.btnOpenMaps)
        // Both coordinates are formatted to six decimals, as the centre and as the query.
        assertEquals("geo:24.713600,46.675300?q=24.713600,46.675300", screen.started()!!.dataString)

        screen.click(R.id.btnLocate)
        // The status shows the asking text while the phone has not answered.
        assertEquals(str(R.string.location_asking), screen.text(R.id.tvStatus))
        assertEquals("Bearer token-d1", waitForRequest("POST /api/parent/locate").auth)
        // The phone answers on the second read: the first still gives the old fix.
        waitFor { fake.requests.count { it.path == "/api/parent/location" } == 2 }
        fake.on("GET /api/parent/location", fix(t1 + 60_000))
        // btnLocate is enabled again once the newer time arrives, and the status is cleared.
        waitFor { screen.findViewById<View>(R.id.btnLocate).isEnabled }
        assertEquals(str(R.string.location_when, at(t1 + 60_000)), screen.text(R.id.tvWhen))
        assertEquals("", screen.text(R.id.tvStatus))

        fake.on("GET /api/parent/location", JSONObject().put("sharing", false))
        val off = launch(LocationActivity::class.java, "d1")
        waitFor { off.text(R.id.tvStatus) == str(R.string.location_sharing_off) }
        // With sharing off there is no position, so Open Maps stays disabled.
        assertFalse(off.findViewById<View>(R.id.btnOpenMaps).isEnabled)
    }

    @Test
    fun reportsTheWeekAndTheMonth() {
        link()
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        fun day(ago: Int, m: Int, apps: JSONArray = JSONArray()) = JSONObject().put("minutes", m).put("topApps", apps)
            .put("date", fmt.format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -ago) }.time))
        val yt = JSONArray().put(JSONObject().put("label", "YouTube").put("minutes", 60))
        // Days are 0, 2, 8 and 20 days ago. Week total is 100+50=150 and YouTube is 60+60=120. The
        // previous week has 30, so the trend is 120 more. The average is 150/7≈21.4, shown as 21.
        // The month total is 220.
        fake.on("GET /api/parent/history?days=60", JSONObject().put("days",
            JSONArray().put(day(0, 100, yt)).put(day(2, 50, yt)).put(day(8, 30)).put(day(20, 40))))
        val screen = launch(ReportActivity::class.java, "d1")
        val rows = screen.findViewById<LinearLayout>(R.id.days)
        waitFor { rows.childCount > 0 }
        assertEquals(str(R.string.report_total, min(150)), screen.text(R.id.tvTotal))
        assertEquals(str(R.string.report_more, min(120)), screen.text(R.id.tvTrend))
        assertEquals(str(R.string.report_average, min(21)), screen.text(R.id.tvAverage))
        assertEquals(7, rows.childCount)
        // The first row is today's 100 minutes.
        assertEquals(min(100), rows.getChildAt(0).findViewById<TextView>(R.id.tvMinutes).text.toString())
        assertEquals("• YouTube: ${min(120)}", screen.text(R.id.tvTopApps))

        screen.click(R.id.btnMonth)
        assertEquals(30, rows.childCount)
        assertEquals(str(R.string.monthly_report_title, "Sara"), screen.title.toString())
        assertEquals(str(R.string.report_total_month, min(220)), screen.text(R.id.tvTotal))
        // The month view finds no data for the period before it, so it shows report_no_last_week
        // instead of a comparison.
        assertEquals(str(R.string.report_no_last_week), screen.text(R.id.tvTrend))
    }

    @Test
    fun pinLocksTheAppAfterTheBackground() {
        // AppLock is a process-wide object; earlier tests leave activities counted as started.
        AppLock::class.java.getDeclaredField("started").apply { isAccessible = true }.setInt(null, 0)
        signIn()
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().click(R.id.btnAppLock)
        // The dialog's custom view wraps a group whose first two children are the PIN and its
        // repeat.
        val box = dialog().findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as ViewGroup
        fun save(pin: String, again: String = pin) {
            (box.getChildAt(0) as EditText).setText(pin)
            (box.getChildAt(1) as EditText).setText(again)
            dialog().getButton(BUTTON_POSITIVE).performClick()
        }
        save("123")
        assertEquals(str(R.string.pin_invalid), toast())
        save("1234", "1243")
        assertEquals(str(R.string.pin_mismatch), toast())
        // The two refused attempts leave the lock off.
        assertFalse(AppLock.enabled(app))
        save("1234")
        assertTrue(AppLock.enabled(app) && !dialog().isShowing)

        // A pause without leaving the app keeps it open; a stop re-locks it.
        main.pause().resume()
        assertNull(main.get().started())
        // A full stop and start counts as leaving the app, so LockActivity is launched.
        main.pause().stop().start().resume()
        val sent = main.get().started()!!
        assertEquals(LockActivity::class.java.name, sent.component!!.className)

        val lock = Robolectric.buildActivity(LockActivity::class.java, sent).setup().get()
        lock.type(R.id.etPin, "0000")
        lock.click(R.id.btnUnlock)
        assertEquals(str(R.string.app_pin_wrong), toast())
        // A wrong PIN shows a toast and keeps the lock screen open; the right one finishes it.
        assertFalse(lock.isFinishing)
        lock.type(R.id.etPin, "1234")
        lock.click(R.id.btnUnlock)
        assertTrue(lock.isFinishing)
    }
}
