@file:JvmName("SpotLocationKt")

package com.solnetor.model.firebase

import com.google.android.gms.maps.model.LatLng

/**
 * Extension function to generate a LatLng object from a SpotLocation.
 */
fun SpotLocation.toLatLng(): LatLng {
    // Argument order is latitude first, then longitude.
    return LatLng(latitude, longitude)
}
