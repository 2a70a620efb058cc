package com.eldevan.guard.parent

import android.view.View
import com.eldevan.guard.common.R as CR
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountTest : AppTest() {

    private fun device(id: String, token: String?, name: String = id, lastEvent: Long = 0) =
        JSONObject().put("deviceId", id).put("token", token ?: JSONObject.NULL).put("name", name).put("lastEventId", lastEvent)

    @Test
    fun signsInByEmailedCode() {
        prefs.serverUrl = fake.url
        fake.on("POST /api/account/request-code")
        val children = JSONArray().put(device("d1", "tok-1", "Sara", 7))
        fake.on("POST /api/account/verify", JSONObject().put("sessionToken", "s-9").put("email", "mum@example.com").put("children", children))
        fake.on("GET /api/account/children", JSONObject().put("children", children))
        val screen = launch(AccountActivity::class.java)

        screen.type(R.id.etEmail, " Mum@Example.com ")
        screen.click(R.id.btnSend)
        waitFor { screen.findViewById<View>(R.id.groupCode).visibility == View.VISIBLE }
        assertEquals("mum@example.com", fake.last("POST /api/account/request-code")!!.json.getString("email"))
        assertEquals(str(R.string.code_sent_to, "mum@example.com"), screen.text(R.id.tvSentTo))

        screen.type(R.id.etCode, "123 456")
        screen.click(R.id.btnVerify)
        waitFor { screen.isFinishing }
        assertEquals("123456", fake.last("POST /api/account/verify")!!.json.getString("code"))
        assertEquals("Bearer s-9", fake.last("GET /api/account/children")!!.auth)
        assertEquals(MainActivity::class.java.name, screen.started()!!.component!!.className)
        assertEquals(listOf(LinkedChild("d1", "tok-1", "Sara", fake.url)), prefs.children)
        // Events up to the account's last id count as shown.
        assertEquals(7L, prefs.lastEventId("d1"))
    }

    @Test
    fun refusesBadInputAndShowsServerErrors() {
        val screen = launch(AccountActivity::class.java)
        screen.type(R.id.etEmail, "not-an-address")
        screen.click(R.id.btnSend)
        assertEquals(str(R.string.email_invalid), toast())

        screen.type(R.id.etCode, "12345")
        screen.click(R.id.btnVerify)
        assertEquals(str(R.string.code_invalid), toast())
        assertTrue(fake.requests.isEmpty())

        screen.type(R.id.etServer, fake.url)
        screen.type(R.id.etEmail, "mum@example.com")
        screen.type(R.id.etCode, "123456")
        fake.on("POST /api/account/verify", code = 429)
        screen.click(R.id.btnVerify)
        waitFor { toast() == str(R.string.too_many_attempts) }
        fake.server.close()
        screen.click(R.id.btnSend)
        waitFor { toast() == str(CR.string.fg_network_error) }
        assertNull(prefs.sessionToken)
    }

    @Test
    fun verifyMergesTheAccountsDevices() {
        // A device linked here before sign-in, one on another server, and the account's list.
        val old = LinkedChild("d1", "local-1", "Old", fake.url).also { prefs.save(it) }
        val other = LinkedChild("x1", "tok-x", "Elsewhere", "http://other.invalid").also { prefs.save(it) }
        val listed = JSONArray().put(device("d1", null, "Sara")).put(device("d2", "tok-2", "Omar")).put(device("d3", "", "Lina"))
        fake.on("POST /api/account/verify", JSONObject().put("sessionToken", "s-1").put("children", listed))
        fake.on("POST /api/account/attach")
        fake.on("GET /api/account/children", JSONObject().put("children", listed))

        Account.verify(app, fake.url, "mum@example.com", "123456")

        assertEquals("[\"local-1\"]", fake.last("POST /api/account/attach")!!.json.getJSONArray("tokens").toString())
        // The tokenless device keeps its local token and takes the account's name; an unknown
        // tokenless one is skipped; the other server's device stays ahead.
        assertEquals(listOf(other, old.copy(name = "Sara"), LinkedChild("d2", "tok-2", "Omar", fake.url)), prefs.children)

        // A refresh that no longer lists a device drops it; a 401 signs out.
        fake.on("GET /api/account/children", JSONObject().put("children", JSONArray().put(device("d2", "tok-2", "Omar"))))
        Account.refresh(app)
        assertEquals(listOf("x1", "d2"), prefs.children.map { it.deviceId })
        fake.on("GET /api/account/children", code = 401)
        Account.refresh(app)
        assertTrue(!prefs.signedIn)
        assertEquals(listOf(other), prefs.children)
    }

    @Test
    fun familyScreenShowsChildrenAndFollowsTheAccount() {
        signIn()
        link("d1", "Sara")
        val snapshot = JSONObject().put("name", "Sara").put("lastSeen", 0)
        fake.on("GET /api/parent/child", snapshot)
        fake.on("GET /api/account/children", JSONObject().put("children",
            JSONArray().put(device("d1", "token-d1", "Sara")).put(device("d2", "token-d2", "Omar"))))
        val screen = launch(MainActivity::class.java)
        assertEquals(str(R.string.signed_in_as, "mum@example.com"), screen.text(R.id.tvAccount))
        val list = screen.findViewById<android.widget.ListView>(R.id.listChildren)
        waitFor { list.adapter.count == 2 }
        val row = list.adapter.getView(1, null, list)
        assertEquals("Sara", row.findViewById<android.widget.TextView>(R.id.tvName).text.toString())
        waitFor { list.adapter.getView(1, null, list).findViewById<android.widget.TextView>(R.id.tvWarning).text == str(R.string.warn_never_seen) }

        // A dead session sends the parent to sign-in.
        fake.on("GET /api/account/children", code = 401)
        screen.recreate()
        waitFor { !prefs.signedIn }
    }

    @Test
    fun signsOutAndClearsTheAppLock() {
        signIn()
        link()
        fake.on("POST /api/account/logout")
        fake.on("GET /api/account/children", JSONObject().put("children", JSONArray().put(device("d1", "token-d1", "Sara"))))
        AppLock.setPin(app, "1234")
        val screen = launch(MainActivity::class.java)
        screen.click(R.id.btnSignOut)
        dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { screen.isFinishing }
        assertEquals("Bearer session-1", fake.last("POST /api/account/logout")!!.auth)
        assertTrue(!prefs.signedIn && prefs.children.isEmpty() && !AppLock.enabled(app))
        assertEquals(AccountActivity::class.java.name, screen.started()!!.component!!.className)
    }
}
