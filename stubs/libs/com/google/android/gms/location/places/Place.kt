// Stand-in for Google Play services' Place (not served): a picked place.
package com.google.android.gms.location.places

import com.google.android.gms.maps.model.LatLng

class Place(val name: CharSequence, val address: CharSequence, val latLng: LatLng)
