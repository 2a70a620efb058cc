package com.eldevan.guard.parent

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * App-wide PIN lock.
 *
 * Once a PIN is set, every screen except the lock and account screens sits
 * behind it.
 */
object AppLock : Application.ActivityLifecycleCallbacks {

    private const val KEY_SALT = "salt"
    private const val KEY_HASH = "hash"

    /** True while the PIN is required; set again whenever the app leaves the foreground. */
    private var locked = true
    /**
     * Number of started activities; it reaches 0 only once none of the app's screens are visible.
     */
    private var started = 0

    /** Call once, at application start. */
    fun install(app: Application) = app.registerActivityLifecycleCallbacks(this)

    fun enabled(context: Context) = prefs(context).getString(KEY_HASH, null) != null

    fun setPin(context: Context, pin: String) {
        // A fresh 16-byte salt, stored as 32 hex characters, each time a PIN is set.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        prefs(context).edit().putString(KEY_SALT, salt).putString(KEY_HASH, hash(salt + pin)).apply()
        // Setting or clearing the PIN leaves the current session unlocked.
        locked = false
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_SALT).remove(KEY_HASH).apply()
        locked = false
    }

    fun unlock(context: Context, pin: String): Boolean {
        val p = prefs(context)
        // Rehashes the stored salt plus the entered PIN and compares hex strings; with no PIN
        // stored the saved hash is null and never matches.
        val ok = p.getString(KEY_HASH, null) == hash((p.getString(KEY_SALT, "") ?: "") + pin)
        if (ok) locked = false
        return ok
    }

    override fun onActivityStarted(activity: Activity) { started++ }

    override fun onActivityStopped(activity: Activity) {
        started--
        // Only a genuine background re-locks; rotation and our own activity
        // hand-offs keep the session open.
        if (started <= 0 && !activity.isChangingConfigurations) locked = true
    }

    override fun onActivityResumed(activity: Activity) {
        // The lock and account screens are exempt; otherwise LockActivity resuming would launch
        // itself again.
        if (activity is LockActivity || activity is AccountActivity) return
        // With no PIN stored, the flag is cleared too, so screens open freely.
        if (!locked || !enabled(activity)) { locked = false; return }
        activity.startActivity(Intent(activity, LockActivity::class.java))
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("app_lock", Context.MODE_PRIVATE)

    private fun hash(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
