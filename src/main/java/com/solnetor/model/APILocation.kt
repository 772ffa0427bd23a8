package com.solnetor.model

/**
 * Google Geocoding API response to model
 */
class APILocation(val lat: Double, val lng: Double)
