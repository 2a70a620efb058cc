package com.eldevan.guard.parent

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * The app-lock screen AppLock opens over the app when it comes back from the background.
 *
 * The right PIN closes it and uncovers the screen beneath; a forgotten PIN is got past only by
 * signing out, which clears the lock.
 */
class LockActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock)
        setTitle(R.string.app_lock_title)

        val etPin = findViewById<EditText>(R.id.etPin)
        findViewById<Button>(R.id.btnUnlock).setOnClickListener {
            // A wrong PIN keeps the screen open.
            if (AppLock.unlock(this, etPin.text.toString())) finish()
            else Toast.makeText(this, R.string.app_pin_wrong, Toast.LENGTH_LONG).show()
        }
        findViewById<Button>(R.id.btnForgot).setOnClickListener { confirmSignOut() }
    }

    /** Same sign-out as the family screen's, offered here for a forgotten PIN. */
    private fun confirmSignOut() {
        AlertDialog.Builder(this)
            .setTitle(R.string.app_pin_forgot)
            .setMessage(R.string.app_pin_forgot_message)
            .setPositiveButton(R.string.sign_out) { _, _ -> MainActivity.signOut(this) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
