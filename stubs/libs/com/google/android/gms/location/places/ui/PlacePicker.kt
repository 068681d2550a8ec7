// Stand-in for Google Play services' place picker (not served; Google's place service can't be had).
// The builder makes an Intent with ACTION_PICK_PLACE (the start bounds in EXTRA_BOUNDS as
// south, west, north, east); the picking screen answers with a result Intent carrying the place in
// EXTRA_NAME, EXTRA_ADDRESS (strings), EXTRA_LATITUDE and EXTRA_LONGITUDE (doubles), read by getPlace.
package com.google.android.gms.location.places.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.places.Place
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

object PlacePicker {
    const val ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE"
    const val EXTRA_BOUNDS = "bounds"
    const val EXTRA_NAME = "name"
    const val EXTRA_ADDRESS = "address"
    const val EXTRA_LATITUDE = "latitude"
    const val EXTRA_LONGITUDE = "longitude"

    class IntentBuilder {
        private var bounds: LatLngBounds? = null

        fun setLatLngBounds(bounds: LatLngBounds) = apply { this.bounds = bounds }

        fun build(activity: Activity) = Intent(ACTION_PICK_PLACE).apply {
            bounds?.let { putExtra(EXTRA_BOUNDS, doubleArrayOf(it.southwest.latitude, it.southwest.longitude, it.northeast.latitude, it.northeast.longitude)) }
        }
    }

    @JvmStatic fun getPlace(context: Context, intent: Intent?): Place {
        val extras = requireNotNull(intent?.extras) { "no place in the result" }
        return Place(extras.getString(EXTRA_NAME, ""), extras.getString(EXTRA_ADDRESS, ""),
                LatLng(extras.getDouble(EXTRA_LATITUDE), extras.getDouble(EXTRA_LONGITUDE)))
    }
}
