/*
 * Holds a spot location, a uid, and restriction color and reasons, and passes them between Android
 * components as a Parcelable by writing and reading the fields in one fixed order.
 */
package com.solnetor.model.firebase

import android.os.Parcel
import android.os.Parcelable

data class LegalPosition(
    var location: SpotLocation = SpotLocation(),
    var uid: String = "",
    var airmapRestrictionColor: String = "",
    var airmapRestrictionReasons: List<String> = ArrayList()

) : Parcelable {
    /**
     * Reads in exactly the order writeToParcel writes; reordering either side corrupts every later
     * field.
     */
    constructor(source: Parcel) : this(
        SpotLocation.CREATOR.createFromParcel(source),
        source.readString()!!,
        source.readString()!!,
        source.createStringArrayList()!!
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        location.writeToParcel(dest, 0)
        writeString(uid)
        writeString(airmapRestrictionColor)
        writeStringList(airmapRestrictionReasons)
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, where Android's Parcelable loading looks for
         * it.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<LegalPosition> = object : Parcelable.Creator<LegalPosition> {
            override fun createFromParcel(source: Parcel): LegalPosition = LegalPosition(source)
            override fun newArray(size: Int): Array<LegalPosition?> = arrayOfNulls(size)
        }
    }
}
