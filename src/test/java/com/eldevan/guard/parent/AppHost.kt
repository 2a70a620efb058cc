/*
 * Runs the app under Robolectric and prints the text of the first screen that stays open. start()
 * resolves the package's launch intent and builds and sets up each activity in turn. While an
 * activity finishes during setup, it follows the next intent that activity started. show() then
 * walks the content view tree depth-first and prints each visible text. main() runs the test
 * through JUnit and turns its outcome into the process exit code.
 */
package com.eldevan.guard.parent

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start (`mvn -q test-compile exec:exec@start`): Robolectric, the host, creates the
 * manifest's application and launches its launcher activity as Android would, follows the
 * screens it hands on to, and prints what the screen that opens shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        while (intent != null) {
            val screen = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(screen, intent).setup().get()
            // The chain stops at the first activity still open after setup. It also stops at a
            // finishing activity that started nothing, and that finishing activity is then the one
            // printed.
            intent = if (activity.isFinishing) shadowOf(activity).nextStartedActivity else null
        }
        println("== ${activity!!.javaClass.simpleName}: ${activity.title}")
        show(activity.window.decorView.findViewById(android.R.id.content))
    }

    private fun show(view: View) {
        // A hidden or gone view skips its whole subtree, because children are visited only below
        // this check.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            // EditText is a TextView, so an empty field still prints when it has a hint, as the
            // class name, an empty text and the hint in parentheses.
            val hint = if (view is EditText && view.hint != null) " (${view.hint})" else ""
            if (view.text.isNotEmpty() || hint.isNotEmpty()) println("${view.javaClass.simpleName}: ${view.text}$hint")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}

fun main() {
    val result = JUnitCore().run(AppHost::class.java)
    result.failures.forEach { println(it.trace) }
    // Any failure gives exit code 1, after each failure's stack trace has been printed.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
