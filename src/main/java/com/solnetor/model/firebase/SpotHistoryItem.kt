/*
 * SpotHistoryItem pairs a time with an integer review state and implements Parcelable.
 * writeToParcel writes a long followed by an int, and CREATOR reads them back in that order. As a
 * plain class, it gets no generated equals or copy.
 */
package com.solnetor.model.firebase

import android.os.Parcel
import android.os.Parcelable

/**
 * Individual spot approval request history record.
 */
class SpotHistoryItem(
        var time: Long = 0L,
        var reviewState: Int = 0): Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(time)
        parcel.writeInt(reviewState)
    }

    companion object CREATOR : Parcelable.Creator<SpotHistoryItem> {

        /**
         * The named arguments do not set the read order: time must be read before reviewState to
         * match writeToParcel.
         */
        override fun createFromParcel(parcel: Parcel): SpotHistoryItem {
            return SpotHistoryItem(
                    time = parcel.readLong(),
                    reviewState = parcel.readInt())
        }

        override fun newArray(size: Int): Array<SpotHistoryItem?> {
            return arrayOfNulls(size)
        }
    }
}
