/*
 * Tests the editor screens that ChildActivity opens for blocked apps, per-app limits, sites, tasks
 * and places. child() signs in, links "d1", primes the snapshot GET and the rules PUT answer, and
 * waits for the content to show. open() clicks a button, checks which editor the started intent
 * targets, and builds that editor from the intent. save() clicks the editor's Save, hands its
 * result back to ChildActivity and returns the JSON of the rules PUT that follows. The button
 * counts afterwards reflect the server's answer rather than what was sent.
 */
package com.eldevan.guard.parent

import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.TextView
import com.eldevan.guard.common.Durations
import com.eldevan.guard.common.R as CR
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class EditorsTest : AppTest() {

    /**
     * Default reported apps: packages a, b and c, shown by the editors in this order.
     */
    private val apps = JSONArray().put(info("a", "Alpha")).put(info("b", "Beta")).put(info("c", "Gamma"))

    private fun info(pkg: String, label: String) = JSONObject().put("pkg", pkg).put("label", label)

    /** ChildActivity showing [rules]; a rules PUT answers with [answer]. */
    private fun child(rules: JSONObject, answer: JSONObject = JSONObject(), apps: JSONArray = this.apps): ChildActivity {
        signIn()
        link()
        // The PUT answer set here decides the counts the buttons show after a save.
        fake.on("GET /api/parent/child", JSONObject().put("name", "Sara").put("rules", rules).put("apps", apps))
        fake.on("PUT /api/parent/rules", JSONObject().put("rules", answer))
        // Waits for the content view to become visible, which happens only after the snapshot has
        // loaded.
        return launch(ChildActivity::class.java, "d1").also { s ->
            waitFor { s.findViewById<View>(R.id.content).visibility == View.VISIBLE }
        }
    }

    private fun <T : Activity> open(screen: Activity, button: Int, editor: Class<T>): Pair<Intent, T> {
        screen.click(button)
        // started() gives the intent ChildActivity launched; !! fails the test if no editor was
        // started.
        val sent = screen.started()!!
        assertEquals(editor.name, sent.component!!.className)
        // The editor is built from that same intent, so it gets the extras ChildActivity put into
        // it.
        return sent to Robolectric.buildActivity(editor, sent).setup().get()
    }

    /** Saves [editor], feeds its result back to [screen] and gives the rules PUT it sent. */
    private fun save(screen: Activity, sent: Intent, editor: Activity, shows: Int = R.string.saved): JSONObject {
        editor.click(R.id.btnSave)
        assertTrue(editor.isFinishing)
        // Delivers the editor's result code and data to ChildActivity, as if the editor had
        // returned to it.
        shadowOf(screen).receiveResult(sent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        // The toast appears only after the PUT has been answered: saved on success, or the given
        // error text.
        waitFor { toast() == str(shows) }
        // !! fails the test if no PUT was sent; every PUT must carry the child's token.
        return fake.last("PUT /api/parent/rules")!!.also { assertEquals("Bearer token-d1", it.auth) }.json
    }

    /**
     * A RadioGroup counts as a single field without its buttons, so the place dialog yields the
     * name field, then the radius group.
     */
    private fun fields(v: View): List<View> = when (v) {
        is EditText, is RadioGroup -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { fields(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun dialogFields() = fields(dialog().window!!.decorView)

    private fun done() {
        dialog().getButton(BUTTON_POSITIVE).performClick()
        // Runs the posted main-looper work, so the dialog's effect is on screen before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun strings(a: JSONArray) = (0 until a.length()).map { a.getString(it) }

    @Test
    fun blocksAppsThroughThePicker() {
        // "x" is blocked but not in the child's reported list: the picker can't speak for it.
        val screen = child(JSONObject().put("blockedApps", JSONArray().put("a").put("x")),
            JSONObject().put("blockedApps", JSONArray().put("x").put("c")))
        // The count of 2 includes "x", even though "x" has no row.
        assertEquals(str(R.string.blocked_apps_button, 2), screen.text(R.id.btnApps))
        val (sent, picker) = open(screen, R.id.btnApps, AppPickerActivity::class.java)
        assertEquals(str(R.string.choose_blocked_apps), picker.title)
        val list = picker.findViewById<ListView>(R.id.listApps)
        assertEquals(listOf("Alpha", "Beta", "Gamma"), (0 until list.count).map { list.adapter.getItem(it) })
        // Only Alpha is checked; the picker shows no row for "x".
        assertEquals(listOf(true, false, false), (0..2).map { list.isItemChecked(it) })

        // Unchecks Alpha and checks Gamma; "x" is untouched, so it stays in the sent list.
        list.performItemClick(null, 0, 0)
        list.performItemClick(null, 2, 2)
        val rules = save(screen, sent, picker)
        assertEquals(setOf("x", "c"), strings(rules.getJSONArray("blockedApps")).toSet())
        // Only the blockedApps key is sent; other rules are not included.
        assertEquals(setOf("blockedApps"), rules.keys().asSequence().toSet())
        assertEquals(str(R.string.blocked_apps_button, 2), screen.text(R.id.btnApps))
    }

    @Test
    fun appScreensNeedTheChildsAppList() {
        // With an empty app list, none of the three app screens can open.
        val screen = child(JSONObject(), apps = JSONArray())
        for (button in listOf(R.id.btnApps, R.id.btnEducational, R.id.btnAppLimits)) {
            screen.click(button)
            assertEquals(str(R.string.no_app_list), toast())
            assertNull(screen.started())
        }
    }

    @Test
    fun setsPerAppLimits() {
        val screen = child(JSONObject().put("appLimits", JSONObject().put("a", 30).put("b", 45)),
            JSONObject().put("appLimits", JSONObject().put("a", 30).put("c", 20)))
        val (sent, editor) = open(screen, R.id.btnAppLimits, AppLimitsActivity::class.java)
        val list = editor.findViewById<ListView>(R.id.listApps)
        // Adapter items are the formatted row strings.
        fun row(i: Int) = list.adapter.getItem(i)
        assertEquals(str(R.string.app_limit_row, "Alpha", Durations.format(app, 30)), row(0))
        assertEquals(str(R.string.app_limit_row, "Gamma", str(R.string.no_limit)), row(2))

        // Tapping a row opens a dialog whose first field holds the minutes.
        list.performItemClick(null, 2, 2)
        (dialogFields()[0] as EditText).setText("20")
        done()
        assertEquals(str(R.string.app_limit_row, "Gamma", Durations.format(app, 20)), row(2))
        // Clearing a limit (0) drops the app from the result.
        list.performItemClick(null, 1, 1)
        // The dialog is prefilled with Beta's current limit.
        assertEquals("45", (dialogFields()[0] as EditText).text.toString())
        (dialogFields()[0] as EditText).setText("0")
        done()
        val rules = save(screen, sent, editor)
        // a keeps 30, b is dropped by the 0, and c is added at 20.
        assertEquals("""{"a":30,"c":20}""", rules.getJSONObject("appLimits").toString())
        assertEquals(str(R.string.app_limits_button, 2), screen.text(R.id.btnAppLimits))
    }

    @Test
    fun editsBlockedSites() {
        val screen = child(JSONObject().put("blockedSites", JSONArray().put("b.org")),
            JSONObject().put("blockedSites", JSONArray().put("b.org").put("example.com")))
        val (sent, editor) = open(screen, R.id.btnBlockedSites, SitesActivity::class.java)
        assertEquals(str(R.string.blocked_sites_title), editor.title)
        // The URL is stored as example.com: scheme, www and path are dropped and the case is
        // lowered, and the field is cleared.
        editor.type(R.id.etSite, "https://WWW.Example.com/path")
        editor.click(R.id.btnAdd)
        assertEquals("", editor.text(R.id.etSite))
        editor.type(R.id.etSite, "not a site")
        // Text that is not a site is refused with a toast, and the list is unchanged.
        editor.click(R.id.btnAdd)
        assertEquals(str(R.string.site_invalid), toast())
        val list = editor.findViewById<ListView>(R.id.listSites)
        assertEquals(listOf("b.org", "example.com"), (0 until list.count).map { list.adapter.getItem(it) })

        val rules = save(screen, sent, editor)
        // Existing sites come first, then the added ones, in order.
        assertEquals(listOf("b.org", "example.com"), strings(rules.getJSONArray("blockedSites")))
        assertEquals(str(R.string.blocked_sites_button, 2), screen.text(R.id.btnBlockedSites))
    }

    @Test
    fun addsATask() {
        val read = JSONObject().put("id", "t1").put("title", "Read").put("minutes", 30)
        val screen = child(JSONObject().put("tasks", JSONArray().put(read)),
            JSONObject().put("tasks", JSONArray().put(read).put(read)))
        val (sent, editor) = open(screen, R.id.btnTasks, TasksActivity::class.java)
        editor.click(R.id.btnAdd)
        val (title, minutes) = dialogFields().map { it as EditText }
        // The surrounding spaces are trimmed from the title.
        title.setText(" Homework ")
        minutes.setText("45")
        done()
        val list = editor.findViewById<ListView>(R.id.listTasks)
        // The new task's row follows the existing one.
        assertEquals(str(R.string.task_row, "Homework", Durations.format(app, 45)), list.adapter.getItem(1))

        val tasks = save(screen, sent, editor).getJSONArray("tasks")
        // The existing task is sent unchanged.
        assertEquals(read.toString(), tasks.getJSONObject(0).toString())
        val added = tasks.getJSONObject(1)
        assertEquals("Homework" to 45, added.getString("title") to added.getInt("minutes"))
        // Only the length of the generated id is fixed, not its content.
        assertEquals(8, added.getString("id").length)
        assertEquals(str(R.string.tasks_button, 2), screen.text(R.id.btnTasks))
    }

    @Test
    fun editsPlacesOnTheMap() {
        val home = JSONObject().put("id", "p1").put("name", "Home").put("lat", 24.5).put("lng", 46.5).put("radius", 100)
        // The answer has no places, so the button shows 0 whatever was sent.
        val screen = child(JSONObject().put("places", JSONArray().put(home)), JSONObject().put("places", JSONArray()))
        val (sent, editor) = open(screen, R.id.btnPlaces, PlacesActivity::class.java)
        val map = editor.findViewById<MapView>(R.id.map)
        fun markers() = map.overlays.filterIsInstance<Marker>()
        assertEquals(listOf("Home"), markers().map { it.title })

        // A long press where (24.6, 46.6) shows adds a place there.
        val at = map.projection.toPixels(GeoPoint(24.6, 46.6), null)
        // Overlay 0 takes the long press and returns true when it handles it.
        assertTrue(map.overlays[0].onLongPress(MotionEvent.obtain(0, 0, 0, at.x.toFloat(), at.y.toFloat(), 0), map))
        val (name, radius) = dialogFields()
        (name as EditText).setText("School")
        (radius as RadioGroup).check(3)
        done()
        assertEquals(listOf("Home", "School"), markers().map { it.title })

        // Tapping a place's marker offers to remove it.
        val tap = Marker::class.java.getDeclaredField("mOnMarkerClickListener").apply { isAccessible = true }
        (tap.get(markers()[0]) as Marker.OnMarkerClickListener).onMarkerClick(markers()[0], map)
        assertEquals(str(R.string.place_remove, "Home"), dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        done()
        assertEquals(listOf("School"), markers().map { it.title })

        val places = save(screen, sent, editor).getJSONArray("places")
        val s = places.getJSONObject(0)
        assertEquals(1, places.length())
        assertEquals("School" to 500, s.getString("name") to s.getInt("radius"))
        // The coordinates passed through a pixel conversion, hence the 1e-3 tolerance.
        assertEquals(24.6, s.getDouble("lat"), 1e-3)
        assertEquals(46.6, s.getDouble("lng"), 1e-3)
        // Places saved beforehand centre the map themselves.
        assertNull(fake.last("GET /api/parent/location"))
        assertEquals(str(R.string.places_button, 0), screen.text(R.id.btnPlaces))
    }

    @Test
    fun placesWithoutAnyStartAtTheChildsLocation() {
        // The child's latest position is the only location answer this test needs.
        fake.on("GET /api/parent/location", JSONObject().put("latest", JSONObject().put("lat", 21.5).put("lng", 39.25)))
        val screen = child(JSONObject())
        val (_, editor) = open(screen, R.id.btnPlaces, PlacesActivity::class.java)
        val map = editor.findViewById<MapView>(R.id.map)
        assertEquals("Bearer token-d1", waitForRequest("GET /api/parent/location").auth)
        // Once the position arrives, the map zooms to 16 and centres on it.
        waitFor { map.zoomLevelDouble == 16.0 }
        assertEquals(21.5, map.mapCenter.latitude, 0.01)
        assertEquals(39.25, map.mapCenter.longitude, 0.01)
    }

    @Test
    fun aCancelledOrFailedSaveChangesNothing() {
        val screen = child(JSONObject().put("blockedSites", JSONArray().put("b.org")))
        val (cancelled, first) = open(screen, R.id.btnBlockedSites, SitesActivity::class.java)
        // Back cancels the editor, and handing that result to ChildActivity sends no PUT.
        first.onBackPressedDispatcher.onBackPressed()
        shadowOf(screen).receiveResult(cancelled, shadowOf(first).resultCode, shadowOf(first).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(fake.last("PUT /api/parent/rules"))

        fake.on("PUT /api/parent/rules", code = 500)
        val (sent, editor) = open(screen, R.id.btnBlockedSites, SitesActivity::class.java)
        editor.type(R.id.etSite, "c.org")
        editor.click(R.id.btnAdd)
        // A failed PUT still went out with both sites, and the error toast is shown.
        val rules = save(screen, sent, editor, CR.string.fg_network_error)
        assertEquals(listOf("b.org", "c.org"), strings(rules.getJSONArray("blockedSites")))
        // The button keeps the old count of 1, and the spinner is hidden again after the failure.
        assertEquals(str(R.string.blocked_sites_button, 1), screen.text(R.id.btnBlockedSites))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.pbLoading).visibility)
    }
}
