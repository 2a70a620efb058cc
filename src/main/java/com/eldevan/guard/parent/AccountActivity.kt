/*
 * Signs the parent in by e-mail code in two steps. sendCode checks the address and that a server
 * is entered, then calls Account.requestCode through Bg.run and reveals the code field group.
 * verify sends the six digits, with the server and e-mail fields, to Account.verify. Each step
 * disables its button until its callback runs. On success verify starts Push and opens
 * MainActivity as a fresh task, finishing this one; failures become messages through errorText.
 */
package com.eldevan.guard.parent

import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.eldevan.guard.common.ApiException
import com.eldevan.guard.common.Bg

/**
 * Two steps: type the e-mail, then type the 6-digit code from the mail.
 */
class AccountActivity : AppCompatActivity() {

    private lateinit var etEmail: EditText
    private lateinit var etServer: EditText
    private lateinit var etCode: EditText
    private lateinit var groupCode: View
    private lateinit var btnSend: Button
    private lateinit var btnVerify: Button
    private lateinit var tvSentTo: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)

        val prefs = Prefs(this)
        etEmail = findViewById(R.id.etEmail)
        etServer = findViewById(R.id.etServer)
        etCode = findViewById(R.id.etCode)
        groupCode = findViewById(R.id.groupCode)
        btnSend = findViewById(R.id.btnSend)
        btnVerify = findViewById(R.id.btnVerify)
        tvSentTo = findViewById(R.id.tvSentTo)

        etServer.setText(prefs.serverUrl)
        prefs.accountEmail?.let { etEmail.setText(it) }

        btnSend.setOnClickListener { sendCode() }
        // Resend goes through the same checks and request as the first send, so it also shows the
        // code group again on success.
        findViewById<Button>(R.id.btnResend).setOnClickListener { sendCode() }
        btnVerify.setOnClickListener { verify() }
    }

    private fun email() = etEmail.text.toString().trim().lowercase()
    private fun server() = etServer.text.toString().trim()

    private fun sendCode() {
        val email = email()
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            toast(R.string.email_invalid); return
        }
        if (server().isEmpty()) { toast(R.string.server_required); return }

        btnSend.isEnabled = false
        // The callback may arrive after the activity is gone, so it returns before touching views
        // when isDestroyed.
        Bg.run({ Account.requestCode(server(), email) }) { result ->
            if (isDestroyed) return@run
            btnSend.isEnabled = true
            result.onSuccess {
                groupCode.visibility = View.VISIBLE
                tvSentTo.text = getString(R.string.code_sent_to, email)
                etCode.requestFocus()
            }
            result.onFailure { toast(errorText(it)) }
        }
    }

    private fun verify() {
        // Non-digits are dropped before counting, so "123 456" passes as 123456, while "12-34" has
        // four digits and is rejected.
        val code = etCode.text.toString().filter { it.isDigit() }
        if (code.length != 6) { toast(R.string.code_invalid); return }

        btnVerify.isEnabled = false
        Bg.run({ Account.verify(this, server(), email(), code) }) { result ->
            if (isDestroyed) return@run
            btnVerify.isEnabled = true
            result.onSuccess {
                Push.start(this)
                startActivity(Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                            or Intent.FLAG_ACTIVITY_NEW_TASK))
                finish()
            }
            result.onFailure { toast(errorText(it)) }
        }
    }

    private fun errorText(t: Throwable): Int {
        // A non-ApiException such as an IOException yields a null code and falls to the generic
        // network error, as do unlisted status codes.
        return when ((t as? ApiException)?.code) {
            400 -> R.string.code_wrong_or_email
            429 -> R.string.too_many_attempts
            502 -> R.string.email_send_failed
            503 -> R.string.email_not_set_up
            else -> com.eldevan.guard.common.R.string.fg_network_error
        }
    }

    private fun toast(res: Int) = Toast.makeText(this, res, Toast.LENGTH_LONG).show()
}
