package com.solnetor.model

/**
 * Google Geocoding API response to model
 */
class GoogleAddressAPIResult(val results: List<APIResult>)
