package com.eldevan.guard.parent

import android.content.ActivityNotFoundException
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.eldevan.guard.common.Bg
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The child's last known location on an OSM map.
 *
 * "Locate now" asks the phone for a fresh fix and waits a little for it; "Open in maps" hands the
 * fix shown to a maps app.
 */
class LocationActivity : AppCompatActivity() {

    /** A location fix; [time] is in epoch milliseconds. */
    private class Fix(val lat: Double, val lng: Double, val time: Long)

    private lateinit var map: MapView
    private lateinit var tvStatus: TextView
    private lateinit var tvWhen: TextView
    private lateinit var btnLocate: Button
    private lateinit var btnOpenMaps: Button
    /** The fix on screen; null until one arrives. */
    private var fix: Fix? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a device id or a stored child for it, the screen closes before any layout or map
        // is set up.
        val deviceId = intent.getStringExtra(ChildActivity.EXTRA_DEVICE_ID) ?: return finish()
        val child = Prefs(this).child(deviceId) ?: return finish()

        PlacesActivity.configureOsmdroid(this)
        setContentView(R.layout.activity_location)
        title = getString(R.string.location_title, child.name)

        tvStatus = findViewById(R.id.tvStatus)
        tvWhen = findViewById(R.id.tvWhen)
        btnLocate = findViewById(R.id.btnLocate)
        btnOpenMaps = findViewById(R.id.btnOpenMaps)
        map = findViewById(R.id.map)
        map.setTileSource(TileSourceFactory.MAPNIK)
        map.setMultiTouchControls(true)
        map.controller.setZoom(16.0)
        // Nothing to open until a fix shows.
        btnOpenMaps.isEnabled = false

        Bg.run({ read(child) }) { r ->
            if (isDestroyed) return@run
            if (r.isFailure) networkError()
            val (sharing, latest) = r.getOrNull() ?: return@run
            if (latest != null) show(latest)
            else tvStatus.setText(if (sharing) R.string.location_none else R.string.location_sharing_off)
        }
        btnLocate.setOnClickListener { locate(child) }
        btnOpenMaps.setOnClickListener { openMaps() }
    }

    override fun onResume() { super.onResume(); map.onResume() }
    override fun onPause() { map.onPause(); super.onPause() }

    /**
     * Reads the child's location off the main thread: whether sharing is on, and the latest fix.
     * A fix missing lat or lng throws, which counts as a failed read.
     */
    private fun read(child: LinkedChild): Pair<Boolean, Fix?> {
        val body = child.api().get("/api/parent/location")
        val latest = body.optJSONObject("latest")
            ?.let { Fix(it.getDouble("lat"), it.getDouble("lng"), it.optLong("time")) }
        return body.optBoolean("sharing", true) to latest
    }

    /** Asks the phone for a fresh fix, then reads the location until a newer one than shown arrives. */
    private fun locate(child: LinkedChild) {
        val before = tvStatus.text
        val shown = fix?.time ?: Long.MIN_VALUE
        tvStatus.setText(R.string.location_asking)
        btnLocate.isEnabled = false
        Bg.run({
            child.api().post("/api/parent/locate")
            // The phone answers in its own time: up to 5 reads, 2 s apart.
            (1..5).firstNotNullOfOrNull { _ ->
                Thread.sleep(2000)
                read(child).second?.takeIf { it.time > shown }
            }
        }) { r ->
            if (isDestroyed) return@run
            btnLocate.isEnabled = true
            val newer = r.getOrNull()
            when {
                r.isFailure -> { tvStatus.text = before; networkError() }
                newer != null -> show(newer)
                // The fix already shown, if any, stays.
                else -> tvStatus.setText(R.string.location_no_answer)
            }
        }
    }

    /** Centres the map on [f] with a marker, and says when it was taken. */
    private fun show(f: Fix) {
        fix = f
        val point = GeoPoint(f.lat, f.lng)
        map.overlays.clear()
        map.overlays.add(Marker(map).apply {
            position = point
            // The bottom anchor puts the pin's tip on the spot itself.
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
        })
        map.controller.setCenter(point)
        map.invalidate()
        tvStatus.text = ""
        // Day and month names are rendered in Arabic, as in the browsing report.
        val time = SimpleDateFormat("d MMMM HH:mm", Locale("ar")).format(Date(f.time))
        tvWhen.text = getString(R.string.location_when, time)
        btnOpenMaps.isEnabled = true
    }

    /** Opens the fix shown with a geo: link, as the SOS notification does. */
    private fun openMaps() {
        val f = fix ?: return
        try {
            startActivity(Alerts.mapIntent(f.lat, f.lng))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.no_maps_app, Toast.LENGTH_LONG).show()
        }
    }

    private fun networkError() =
        Toast.makeText(this, com.eldevan.guard.common.R.string.fg_network_error, Toast.LENGTH_LONG).show()
}
