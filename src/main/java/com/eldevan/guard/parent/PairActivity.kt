/*
 * Pairs this device with a child's phone. The user enters a server and a 6-digit code, and the
 * code is posted off the main thread. On success the returned device id and token are stored as a
 * LinkedChild, the server is remembered, push is started and ChildActivity opens. Failures map the
 * HTTP status to a message. The server field is prefilled from prefs and hidden once signed in.
 */
package com.eldevan.guard.parent

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.eldevan.guard.common.ApiClient
import com.eldevan.guard.common.ApiException
import com.eldevan.guard.common.Bg

import org.json.JSONObject

/** Links this device to a child's phone using a 6-digit pairing code. */
class PairActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pair)

        val prefs = Prefs(this)
        val etServer = findViewById<EditText>(R.id.etServer)
        val etCode = findViewById<EditText>(R.id.etCode)
        val btnPair = findViewById<Button>(R.id.btnPair)

        // Once signed in, the server is already known, so the field is hidden.
        etServer.setText(prefs.serverUrl)
        // Only the field's container is hidden; etServer still holds prefs.serverUrl, and that
        // value is what gets submitted.
        if (prefs.signedIn) findViewById<View>(R.id.tilServer).visibility = View.GONE

        btnPair.setOnClickListener {
            val server = etServer.text.toString().trim()
            // Non-digits are dropped, so "123 456" becomes "123456", while "12-34-5" leaves five
            // digits and is rejected.
            val code = etCode.text.filter { it.isDigit() }.toString()

            if (server.isEmpty()) { toast(R.string.server_required); return@setOnClickListener }
            if (code.length != CODE_LENGTH) { toast(R.string.code_invalid); return@setOnClickListener }

            // Disabled until the callback runs, so a second tap cannot send a second pairing
            // request.
            btnPair.isEnabled = false
            Bg.run(
                block = {
                    // The session token is only sent to the server it belongs to.
                    val token = if (server == prefs.serverUrl) prefs.sessionToken else null
                    ApiClient(server, token).post("/api/parent/pair",
                        JSONObject().put("code", code))
                },
                onDone = { result ->
                    if (isDestroyed) return@run
                    btnPair.isEnabled = true
                    result.onSuccess { body ->
                        val child = LinkedChild(
                            deviceId = body.getString("deviceId"),
                            token = body.getString("token"),
                            name = body.optString("name"),
                            serverUrl = server,
                        )
                        prefs.serverUrl = server     // only remembered once it has actually worked
                        // The child is stored with the server it was paired on, which may differ
                        // from the account's server.
                        prefs.save(child)
                        // Events from before the link count as already shown.
                        prefs.markEventShown(child.deviceId, body.optLong("lastEventId", 0))
                        // Register for push right away.
                        Push.start(this)
                        Toast.makeText(this, getString(R.string.paired, child.name), Toast.LENGTH_LONG).show()
                        startActivity(Intent(this, ChildActivity::class.java)
                            .putExtra(ChildActivity.EXTRA_DEVICE_ID, child.deviceId))
                        // Finishing removes the pairing screen, so Back from ChildActivity skips
                        // it.
                        finish()
                    }.onFailure {
                        // Null for failures that are not ApiException, which fall to the
                        // network-error message.
                        val code = (it as? ApiException)?.code
                        toast(
                            when (code) {
                                404 -> R.string.code_wrong
                                429 -> R.string.too_many_attempts
                                else -> com.eldevan.guard.common.R.string.fg_network_error
                            }
                        )
                    }
                },
            )
        }
    }

    /** Length of the pairing code. */
    private companion object { const val CODE_LENGTH = 6 }

    private fun toast(res: Int) = Toast.makeText(this, res, Toast.LENGTH_LONG).show()
}
