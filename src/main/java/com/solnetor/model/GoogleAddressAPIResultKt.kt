@file:JvmName("GoogleAddressAPIResultKt")

package com.solnetor.model

import com.google.android.gms.maps.model.LatLng

/**
 * Copies the geocoded coordinates into a Maps LatLng so results can be placed on the map.
 */
fun APILocation.toLatLng() = LatLng(lat, lng)
