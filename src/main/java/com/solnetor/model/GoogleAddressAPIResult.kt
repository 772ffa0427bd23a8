package com.solnetor.model

import com.google.android.gms.maps.model.LatLng

/**
 * Google Geocoding API response to model
 */
class GoogleAddressAPIResult(val results: List<APIResult>)

/**
 * Copies the geocoded coordinates into a Maps LatLng so results can be placed on the map.
 */
fun APILocation.toLatLng() = LatLng(lat, lng)
