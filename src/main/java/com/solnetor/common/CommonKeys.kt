/*
 * Holds the string names of intent extras used to pass a spot, its id, its location or a selected
 * user.
 */
package com.solnetor.common

/**
 * Intent based keys
 */


class CommonKeys {
    companion object {
        val EXTRA_SPOT: String = "com.solnetor.spot"
        val EXTRA_SPOT_ID: String = "com.solnetor.spotId"
        val EXTRA_SPOT_LOCATION: String = "com.solnetor.spotLocation"
        val EXTRA_SELECTED_USER: String = "com.solnetor.selectedUser"
    }

}
