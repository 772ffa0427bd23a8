package com.solnetor.model

/**
 * Google Geocoding API response to model
 */
class APIResult(val geometry: APIGeometry)
