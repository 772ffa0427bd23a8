package com.solnetor.model

/**
 * Google Geocoding API response to model
 */
class APIGeometry(val location: APILocation)
