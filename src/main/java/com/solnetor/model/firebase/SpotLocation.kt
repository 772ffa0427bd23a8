package com.solnetor.model.firebase

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng

/**
 * Spot coordinates as stored in Firestore. The defaults give the no-argument constructor Firestore
 * needs; Spot and LegalPosition write it inline into their parcels.
 */
data class SpotLocation(
    var latitude: Double = 0.0,
    var longitude: Double = 0.0
) : Parcelable {

    /**
     * Reads latitude then longitude, the order writeToParcel writes them; changing one side
     * without the other swaps the coordinates.
     */
    constructor(source: Parcel) : this(source.readDouble(), source.readDouble())

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SpotLocation> = object : Parcelable.Creator<SpotLocation> {
            override fun createFromParcel(source: Parcel): SpotLocation = SpotLocation(source)
            override fun newArray(size: Int): Array<SpotLocation?> = arrayOfNulls(size)
        }
    }
}

/**
 * Extension function to generate a LatLng object from a SpotLocation.
 */
fun SpotLocation.toLatLng(): LatLng {
    // Argument order is latitude first, then longitude.
    return LatLng(latitude, longitude)
}
