package com.eldevan.guard.parent

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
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

class AlertsTest : AppTest() {
    private val manager get() = app.getSystemService(NotificationManager::class.java)
    private val nm get() = shadowOf(manager)
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun Notification.body() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    private fun Notification.opens() = shadowOf(contentIntent).savedIntent

    private fun event(id: Long, title: String, kind: String = "", data: JSONObject = JSONObject()) =
        JSONObject().put("id", id).put("kind", kind).put("data", data.put("title", title).put("body", "b$id"))

    private fun poll(after: Long, vararg events: JSONObject) {
        fake.on("GET /api/parent/events?after=$after", JSONObject().put("events", JSONArray(events.toList())))
        Alerts.checkNow(app)
    }

    @Test
    fun alertCheckPostsEachNewEventOnce() {
        // App start made both channels and the periodic check.
        assertEquals(setOf("alerts", "emergency"), manager.notificationChannels.map { it.id }.toSet())
        assertTrue(manager.getNotificationChannel("emergency").canBypassDnd())
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("alerts").get().single()
        assertFalse(work.state.isFinished)

        link("d0", "Omar")
        link("d1", "Sara")
        assertTrue(prefs.markEventShown("d1", 5))
        fake.on("GET /api/parent/events?after=0", code = 500)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Locale.setDefault(Locale.GERMANY) // a decimal comma must not leak into the geo: URI
        val sos = event(7, "SOS", "sos", JSONObject().put("lat", 24.7136).put("lng", 46.6753))
        poll(5, event(6, "late"), sos)
        waitFor { nm.allNotifications.size == 2 }
        assertEquals("Bearer token-d1", fake.last("GET /api/parent/events?after=5")!!.auth)
        val late = nm.getNotification(6)
        assertEquals("late" to "b6", late.title() to late.body())
        assertEquals("alerts", late.channelId)
        assertEquals("d1", late.opens().getStringExtra("device_id"))
        val alarm = nm.getNotification(7)
        assertEquals("emergency", alarm.channelId)
        assertEquals(Intent.ACTION_VIEW, alarm.opens().action)
        assertEquals("geo:24.713600,46.675300?q=24.713600,46.675300", alarm.opens().dataString)
        assertEquals(0L, prefs.lastEventId("d0"))

        // The next check skips what was shown.
        manager.cancelAll()
        poll(7, sos, event(8, "next"))
        waitFor { nm.getNotification(8) != null }
        assertEquals(1, nm.allNotifications.size)
        // Without the notification permission nothing is posted and the event stays new; the
        // first check once it is allowed posts it.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        poll(8, event(9, "hidden"))
        waitForRequest("GET /api/parent/events?after=8")
        val workManager = WorkManager.getInstance(app)
        waitFor { workManager.getWorkInfosForUniqueWork("alerts-now").get().all { it.state.isFinished } }
        assertEquals(1, nm.allNotifications.size)
        assertEquals(8L, prefs.lastEventId("d1"))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Alerts.checkNow(app)
        waitFor { nm.getNotification(9) != null }
        assertEquals(9L, prefs.lastEventId("d1"))

        // The marker only moves forward, and unlinking resets it.
        assertFalse(prefs.markEventShown("d1", 3))
        prefs.remove("d1")
        assertTrue(prefs.markEventShown("d1", 1))
    }

    @Test
    fun pushShowsTheEventAndANewTokenReachesEveryChild() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        link("d1")
        link("d2")
        fake.on("PUT /api/parent/push")
        val service = Robolectric.setupService(ParentMessagingService::class.java)
        val data = mapOf("deviceId" to "d1", "eventId" to "12", "title" to "Blocked", "body" to "game", "kind" to "block")
        service.onMessageReceived(RemoteMessage.Builder("x").setData(data - "eventId").build())
        assertTrue(nm.allNotifications.isEmpty())
        service.onMessageReceived(RemoteMessage.Builder("x").setData(data).build())
        assertEquals("Blocked" to "game", nm.getNotification(12).let { it.title() to it.body() })
        assertEquals(12L, prefs.lastEventId("d1"))

        service.onNewToken("tok")
        val puts = { fake.requests.filter { it.method == "PUT" } }
        waitFor { puts().size == 2 }
        assertEquals(setOf("Bearer token-d1", "Bearer token-d2"), puts().map { it.auth }.toSet())
        assertTrue(puts().all { it.path == "/api/parent/push" && it.json.getString("token") == "tok" })
    }

    @Test
    fun childWarningsFollowTheirOrder() {
        val now = 10_000_000_000L
        fun warn(minutesAgo: Long?, status: JSONObject, rules: JSONObject = JSONObject()) =
            ChildSnapshot.fromJson(JSONObject().put("serverTime", now).put("rules", rules).put("status", status)
                .put("lastSeen", minutesAgo?.let { now - it * 60_000 } ?: 0)).warning(app)
        val on = { JSONObject().put("serviceEnabled", true).put("usageAccess", true) }
        assertEquals(str(R.string.warn_never_seen), warn(null, JSONObject()))
        assertEquals(str(R.string.warn_protection_off), warn(41, on().put("adminActive", false)))
        assertEquals(str(R.string.warn_offline), warn(41, on()))
        // Exactly 40 minutes is not yet offline; an unreported admin or VPN state is not "off".
        assertNull(warn(40, on(), JSONObject().put("safeBrowsing", true)))
        assertEquals(str(R.string.warn_protection_off),
            warn(1, on().put("vpnActive", false), JSONObject().put("safeBrowsing", true)))
        assertNull(warn(1, on().put("vpnActive", false), JSONObject().put("safeBrowsing", false)))
    }
}
