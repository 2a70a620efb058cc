/*
 * Gives Robolectric activity tests a scripted HTTP backend and shared helpers. FakeServer records
 * each incoming request, then answers from a route table that tests fill with on(). AppTest starts
 * that server before each test and closes it after, and signIn and link write prefs that point the
 * app at its URL. Tests then launch a screen, call waitFor or waitForRequest while background work
 * runs, and inspect views, toasts, dialogs and started intents.
 */
package com.eldevan.guard.parent

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Headers
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A scripted family server: each "METHOD /path" answers what the test set; every request is kept. */
class FakeServer : Dispatcher() {
    class Sent(val method: String, val path: String, val body: String, val auth: String?) {
        /**
         * An empty body parses as an empty object, so bodiless requests such as GETs don't throw
         * here.
         */
        val json get() = JSONObject(body.ifEmpty { "{}" })
    }

    val server = MockWebServer().also { it.dispatcher = this }
    private val routes = ConcurrentHashMap<String, MockResponse>()
    val requests = CopyOnWriteArrayList<Sent>()
    val url: String get() = server.url("/").toString().trimEnd('/')

    /** Answers [route] ("GET /api/parent/child", query left out unless given) with [body] and [code]. */
    fun on(route: String, body: Any = "{}", code: Int = 200) {
        // A second call for the same route replaces the first; body goes through toString, so a
        // JSONObject can be passed directly.
        routes[route] = MockResponse(code, Headers.headersOf(), body.toString())
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val target = request.target
        requests += Sent(request.method, target, request.body?.utf8().orEmpty(), request.headers["Authorization"])
        // The exact target, query included, is tried first, then the path without its query, e.g.
        // "GET /a?x=1" falls back to "GET /a"; anything unmatched gets an empty 404.
        return routes["${request.method} $target"] ?: routes["${request.method} ${target.substringBefore('?')}"]
            ?: MockResponse(404, Headers.headersOf(), "")
    }

    /** The last request sent to [route] ("PUT /api/parent/rules"), or null. */
    fun last(route: String) = requests.lastOrNull { "${it.method} ${it.path}".startsWith(route) }
}

/** The app as the tests run it: under Robolectric, talking to a [FakeServer]. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own server and request log.
     */
    val fake = FakeServer()
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs get() = Prefs(app)

    @Before
    fun startServer() = fake.server.start()

    @After
    fun stopServer() = fake.server.close()

    fun signIn() {
        prefs.serverUrl = fake.url
        prefs.sessionToken = "session-1"
        prefs.accountEmail = "mum@example.com"
    }

    /**
     * The child's token is derived from its id, e.g. "d1" gives "token-d1".
     */
    fun link(id: String = "d1", name: String = "Sara") =
        LinkedChild(id, "token-$id", name, fake.url).also { prefs.save(it) }

    /**
     * The device_id extra is put even when null; setup() drives the activity through create, start
     * and resume before it is returned.
     */
    fun <T : Activity> launch(screen: Class<T>, deviceId: String? = null, extras: Intent.() -> Unit = {}): T =
        Robolectric.buildActivity(screen, Intent(app, screen).putExtra("device_id", deviceId).apply(extras))
            .setup().get()

    /** Lets background work and its main-thread callbacks run until [done] holds. */
    fun waitFor(done: () -> Boolean) {
        // 500 rounds with 20 ms sleeps give roughly ten seconds before the test fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    /**
     * waitFor returns only after a matching request exists, so the second lookup finds one.
     */
    fun waitForRequest(route: String) = waitFor { fake.last(route) != null }.let { fake.last(route)!! }

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
    /**
     * Throws if no dialog has been shown or the latest one is not an AlertDialog.
     */
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    fun str(id: Int, vararg args: Any): String = app.getString(id, *args)
    /**
     * Each call removes the intent it returns, so repeated calls step through started activities.
     */
    fun Activity.started(): Intent? = shadowOf(this).nextStartedActivity
}
