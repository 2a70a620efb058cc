package com.eldevan.guard.parent

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives push about child devices and raises the matching alerts on the parent device.
 */
class ParentMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // Messages without a deviceId are ignored.
        val deviceId = data["deviceId"] ?: return
        // A missing or non-numeric eventId returns mid-call, so the whole message is dropped.
        // Missing text fields become "", and an absent or unparseable lat or lng becomes null.
        Alerts.show(
            this,
            deviceId = deviceId,
            eventId = data["eventId"]?.toLongOrNull() ?: return,
            kind = data["kind"] ?: "",
            title = data["title"] ?: "",
            body = data["body"] ?: "",
            lat = data["lat"]?.toDoubleOrNull(),
            lng = data["lng"]?.toDoubleOrNull(),
        )
    }

    override fun onNewToken(token: String) {
        // Register the new push token.
        Push.register(this, token)
    }
}
