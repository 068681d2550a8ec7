// Stand-in for Google Play services' map model classes that the app calls (not served): a point and a box.
package com.google.android.gms.maps.model

class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)

class LatLngBounds(@JvmField val southwest: LatLng, @JvmField val northeast: LatLng)
