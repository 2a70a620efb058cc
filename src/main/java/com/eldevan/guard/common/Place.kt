package com.eldevan.guard.common

import org.json.JSONObject

/** A safe place: a circle of [radius] metres around lat/lng. */
data class Place(val id: String, val name: String, val lat: Double, val lng: Double, val radius: Int) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("lat", lat).put("lng", lng).put("radius", radius)

    companion object {
        // A missing radius is the 200 m that PlacesActivity preselects.
        fun fromJson(o: JSONObject) = Place(
            o.optString("id"), o.optString("name"), o.optDouble("lat", 0.0), o.optDouble("lng", 0.0),
            o.optInt("radius", 200),
        )
    }
}
