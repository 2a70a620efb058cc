/*
 * Sets up Firebase Cloud Messaging from build-time keys and sends this device's push token to the
 * server of each linked child. start creates a Firebase app only if none exists, then requests the
 * token asynchronously. register posts the token to every child's API on a background thread. A
 * failure for one child does not stop the others.
 */
package com.eldevan.guard.parent

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

/** إشعارات الدفع اللحظية عبر FCM — تعمل فقط عند توفّر إعداد Firebase. */
object Push {

    /** مُهيّأ فقط إن كانت مفاتيح Firebase كلها غير فارغة. */
    val configured: Boolean
        get() = listOf(
            BuildConfig.FCM_API_KEY,
            BuildConfig.FCM_APP_ID,
            BuildConfig.FCM_PROJECT_ID,
            BuildConfig.FCM_SENDER_ID,
        ).all { it.isNotBlank() }

    /** يهيّئ FCM ويسجّل رمز الجهاز لدى الخادوم. */
    fun start(context: Context) {
        // If any of the four keys is blank, no Firebase app is created and no token is requested.
        if (!configured) return
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(
                context,
                FirebaseOptions.Builder()
                    .setProjectId(BuildConfig.FCM_PROJECT_ID)
                    .setApplicationId(BuildConfig.FCM_APP_ID)
                    .setApiKey(BuildConfig.FCM_API_KEY)
                    .setGcmSenderId(BuildConfig.FCM_SENDER_ID)
                    .build(),
            )
        }
        // The token is sent only on success, so a failed request leaves no token registered.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { register(context, it) }
    }

    fun register(context: Context, token: String) {
        // The application context is captured so the background thread does not keep the calling
        // context.
        val app = context.applicationContext
        Thread {
            Prefs(app).children.forEach { child ->
                runCatching {
                    child.api().put("/api/parent/push", JSONObject().put("token", token))
                }
            }
        }.start()
    }
}
