/*
 * Lets a parent mark circular places for one child device on an osmdroid map and returns the
 * edited list to the caller as a JSON array. onCreate needs a device id extra and a stored child,
 * loads any places passed in, centres the map, and asks the server for the device's latest
 * location when the list is empty. Every change to the in-memory list goes through add or remove
 * and is followed by draw, which rebuilds all overlays from that list. Results are set only by the
 * save button; leaving any other way sets no result.
 */
package com.eldevan.guard.parent

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.eldevan.guard.common.Bg
import com.eldevan.guard.common.Place

import java.io.File
import java.util.UUID

import org.json.JSONArray
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon

/**
 * رسم "المناطق الآمنة" على خريطة OSM: ضغطة مطوّلة تُضيف مكاناً مع اسمه ونصف قطره،
 * وضغطة على علامته تحذفه بعد تأكيد. الحفظ يُعيد قائمة الأماكن JSON عبر EXTRA_PLACES.
 */
class PlacesActivity : AppCompatActivity() {
    companion object {
        /**
         * The same key carries the JSON array in on the launch intent and out on the result
         * intent.
         */
        const val EXTRA_PLACES = "places"
        private const val MAX_PLACES = 10

        /** Sets up osmdroid before the MapView is inflated; LocationActivity's map uses it too. */
        fun configureOsmdroid(context: Context) {
            Configuration.getInstance().apply {
                userAgentValue = context.packageName
                osmdroidBasePath = File(context.cacheDir, "osmdroid")
                osmdroidTileCache = File(context.cacheDir, "osmdroid/tiles")
            }
        }
    }

    private lateinit var map: MapView
    private val places = mutableListOf<Place>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // `finish()` returns Unit, so a missing device id or unknown child closes the activity and
        // ends onCreate before any view is set up.
        val deviceId = intent.getStringExtra(ChildActivity.EXTRA_DEVICE_ID) ?: return finish()
        val child = Prefs(this).child(deviceId) ?: return finish()

        // This must run before setContentView inflates the MapView.
        configureOsmdroid(this)
        setContentView(R.layout.activity_places)
        setTitle(getString(R.string.places_title))

        // Places arrive as a JSON array string; JSONArray throws on text that is not a valid
        // array.
        intent.getStringExtra(EXTRA_PLACES)?.let { json ->
            JSONArray(json).let { arr ->
                for (i in 0 until arr.length()) places.add(Place.fromJson(arr.getJSONObject(i)))
            }
        }

        map = findViewById(R.id.map)
        map.setTileSource(TileSourceFactory.MAPNIK)
        map.setMultiTouchControls(true)
        map.controller.setZoom(if (places.isEmpty()) 5.0 else 15.0)
        // Centres on the first place, or else on fixed coordinates equal to the Riyadh entry in
        // PrayerCities.
        places.firstOrNull()?.let { map.controller.setCenter(GeoPoint(it.lat, it.lng)) }
            ?: map.controller.setCenter(GeoPoint(24.7136, 46.6753)) // الرياض افتراضياً

        // لو لا توجد أماكن بعد: ركّز الخريطة على آخر موقع معروف للجهاز؛
        // لو لم يُعرف موقع بعد، يبقى الوضع الافتراضي كما هو.
        if (places.isEmpty()) {
            // Runs only when there are no places yet; a failed call or a missing "latest" object
            // yields null, and the default view stays.
            Bg.run({ child.api().get("/api/parent/location").optJSONObject("latest") }) { result ->
                val latest = result.getOrNull() ?: return@run
                // The reply can come after the activity is gone, so the map is left untouched
                // then.
                if (isDestroyed) return@run
                map.controller.setZoom(16.0)
                map.controller.setCenter(GeoPoint(latest.getDouble("lat"), latest.getDouble("lng")))
            }
        }
        draw()

        // Serialises the current list in its order; the back button sets no result, so the caller
        // gets RESULT_CANCELED.
        findViewById<Button>(R.id.btnSave).setOnClickListener {
            val out = Intent().putExtra(EXTRA_PLACES,
                JSONArray(places.map { it.toJson() }).toString())
            setResult(Activity.RESULT_OK, out)
            finish()
        }
    }

    override fun onResume() { super.onResume(); map.onResume() }
    /**
     * The map is paused before the activity's own onPause, the reverse of onResume.
     */
    override fun onPause() { map.onPause(); super.onPause() }

    /** إعادة رسم: تراكب ضغطات + دوائر (مضلّع بقلم) + علامات بأسماء، لكل مكان. */
    private fun draw() {
        // Clearing everything also drops the events overlay, which is why it is re-added first on
        // each redraw.
        map.overlays.clear()
        // طبقة الضغط: طويل = إضافة مكان. (الضغطة المفردة لا تفعل شيئاً.)
        map.overlays.add(MapEventsOverlay(object : MapEventsReceiver {
            // Returning false leaves single taps unconsumed.
            override fun singleTapConfirmedHelper(p: GeoPoint?) = false
            override fun longPressHelper(p: GeoPoint?): Boolean {
                p?.let { add(it) }
                // The long press is consumed even when osmdroid passes a null point, in which case
                // nothing is added.
                return true
            }
        }))
        for (pl in places) {
            val center = GeoPoint(pl.lat, pl.lng)
            // دائرة حول المكان = نصف قطره.
            map.overlays.add(Polygon(map).apply {
                // The place's radius is used in metres, so a 200 m place draws a circle 200 m
                // around its centre.
                points = Polygon.pointsAsCircle(center, pl.radius.toDouble())
                // Same colour for fill and outline; alpha 40 of 255 keeps the fill faint, while
                // 160 gives a stronger border.
                fillPaint.color = Color.argb(40, 0x1E, 0x6B, 0x52)
                outlinePaint.color = Color.argb(160, 0x1E, 0x6B, 0x52)
                outlinePaint.strokeWidth = 3f
            })
            map.overlays.add(Marker(map).apply {
                position = center
                // The bottom-centre anchor puts the pin's tip on the place's coordinates.
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                title = pl.name
                // Tapping a marker asks for removal; returning true marks the tap handled.
                setOnMarkerClickListener { _, _ -> remove(pl); true }
            })
        }
        map.invalidate()
    }

    private fun add(point: GeoPoint) {
        // With MAX_PLACES at 10, a long press on the eleventh place only shows a toast.
        if (places.size >= MAX_PLACES) {
            Toast.makeText(this, R.string.places_full, Toast.LENGTH_LONG).show(); return
        }
        // 20 dp in pixels; at density 2.0 this is 40 px, with 20 px top padding.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val ctx = this
        val nameEt = EditText(ctx).apply { hint = getString(R.string.place_name_hint) }
        val radii = listOf(100, 200, 500)
        val radiusGroup = RadioGroup(ctx).apply {
            radii.forEachIndexed { i, r ->
                addView(RadioButton(ctx).apply {
                    // Button ids are index + 1, so 100, 200, 500 m get ids 1, 2, 3; 200 m starts
                    // checked.
                    id = i + 1; text = getString(R.string.place_radius, r); isChecked = (r == 200)
                })
            }
        }
        val form = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; setPadding(pad, pad / 2, pad, 0)
            addView(nameEt); addView(radiusGroup)
        }
        AlertDialog.Builder(ctx).setTitle(R.string.place_add).setView(form)
            .setPositiveButton(R.string.done) { _, _ ->
                val name = nameEt.text.toString().trim().ifEmpty { getString(R.string.place_default_name) }
                val idx = radiusGroup.checkedRadioButtonId - 1
                // With no button checked the id is -1, so idx is -2 and the radius falls back to
                // 200; id 3 gives idx 2, so 500.
                val radius = if (idx in radii.indices) radii[idx] else 200
                // The id is the first 8 characters of a random UUID.
                places.add(Place(UUID.randomUUID().toString().take(8), name,
                    point.latitude, point.longitude, radius))
                draw()
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    private fun remove(place: Place) {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.place_remove, place.name))
            .setPositiveButton(R.string.remove) { _, _ -> places.remove(place); draw() }
            .setNegativeButton(R.string.cancel, null).show()
    }
}
