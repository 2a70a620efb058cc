package com.eldevan.guard.parent

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.eldevan.guard.common.ApiException
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Alerts from the children's phones.
 *
 * The app fetches the event feed itself every fifteen minutes and raises
 * notifications locally.
 */
object Alerts {

    /**
     * Once a channel exists, the system keeps its user-visible settings, so changing sound or
     * importance needs a new id.
     */
    private const val CHANNEL = "alerts"
    private const val EMERGENCY = "emergency"

    /** Creates the channels and starts polling. */
    fun setUp(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)

        nm?.createNotificationChannel(
            NotificationChannel(CHANNEL, context.getString(R.string.alerts_channel),
                NotificationManager.IMPORTANCE_HIGH)
        )

        // Own channel with DND override so SOS is never silenced.
        nm?.createNotificationChannel(
            NotificationChannel(EMERGENCY, context.getString(R.string.emergency_channel),
                NotificationManager.IMPORTANCE_HIGH).apply {
                setSound(
                    RingtoneManager.getDefaultUri(
                        RingtoneManager.TYPE_ALARM),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM).build(),
                )
                enableVibration(true)
                setBypassDnd(true)
            }
        )

        // 15 min is the minimum period for a periodic WorkManager job.
        val work = PeriodicWorkRequestBuilder<AlertsWorker>(15L, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()

        // KEEP leaves an existing schedule untouched, so calling setUp again does not restart the
        // 15-minute timer.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "alerts", ExistingPeriodicWorkPolicy.KEEP, work
        )
        Push.start(context)
    }

    /** Asks for new alerts right away. */
    fun checkNow(context: Context) {
        // REPLACE swaps a still-pending check for a new one, so repeated requests queue at most
        // one run.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "alerts-now", ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<AlertsWorker>().build(),
        )
    }

    /** A single poll: pull events for all children and show them. */
    fun fetchAll(context: Context) {
        val prefs = Prefs(context)
        for (child in prefs.children) {
            // Only events newer than the last id recorded for this child are requested.
            val after = prefs.lastEventId(child.deviceId)
            val events = try {
                // A reply without an "events" array skips this child.
                child.api().get("/api/parent/events?after=$after")
                    .optJSONArray("events") ?: continue
            } catch (e: ApiException) {
                continue   // API error for this child - don't break the others
            } catch (e: IOException) {
                continue   // no network / transient error - don't break the others
            }

            for (i in 0 until events.length()) {
                val ev = events.getJSONObject(i)
                // Events without "data" are still shown, with an empty title and body.
                val data = ev.optJSONObject("data") ?: JSONObject()
                show(context, child.deviceId, ev.getLong("id"),
                    data.optString("title"), data.optString("body"),
                    ev.optString("kind"),
                    lat = data.optDouble("lat").let { if (it.isNaN()) null else it },
                    lng = data.optDouble("lng").let { if (it.isNaN()) null else it })
            }
        }
    }

    /**
     * `show` inspects the permission BEFORE marking the event as shown (markEventShown). If
     * POST_NOTIFICATIONS is missing, nothing is posted and the event stays new, so the next
     * check offers it to `show()` again.
     */
    fun show(
        context: Context,
        deviceId: String,
        eventId: Long,
        title: String,
        body: String,
        kind: String = "",
        lat: Double? = null,
        lng: Double? = null,
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) return

        // Returns when markEventShown returns false, so the same event is not posted twice.
        if (!Prefs(context).markEventShown(deviceId, eventId)) return

        val isEmergency = kind == "sos"
        val clickIntent = if (isEmergency && lat != null && lng != null) {
            mapIntent(lat, lng).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        } else {
            Intent(context, ChildActivity::class.java)
                .putExtra(ChildActivity.EXTRA_DEVICE_ID, deviceId)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // A request code per event keeps each PendingIntent separate. Sharing one code would let
        // FLAG_UPDATE_CURRENT overwrite an earlier notification's extras.
        val pending = PendingIntent.getActivity(
            context, eventId.toInt(), clickIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val channelId = if (isEmergency) EMERGENCY else CHANNEL
        val notification = NotificationCompat.Builder(context, channelId)
            .setCategory(if (isEmergency) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_STATUS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body.ifBlank { null })
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // The notification id is the event id, so each event gets its own notification.
        NotificationManagerCompat.from(context).notify(eventId.toInt(), notification)
    }

    /** A geo: link to lat/lng for a maps app; the SOS notification and LocationActivity open it. */
    fun mapIntent(lat: Double, lng: Double): Intent {
        // Locale.US keeps a dot as the decimal separator. Lat 52.52 and lng 13.405 give
        // "52.520000,13.405000"; a comma-decimal locale would make the comma between them
        // ambiguous.
        val coords = "%.6f,%.6f".format(Locale.US, lat, lng)
        return Intent(Intent.ACTION_VIEW, Uri.parse("geo:$coords?q=$coords"))
    }
}
