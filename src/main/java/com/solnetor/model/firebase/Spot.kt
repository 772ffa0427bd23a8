/*
 * Spot holds one spot record, and every constructor parameter has a default, so Kotlin also
 * generates a no-argument constructor on the JVM. It implements Parcelable so a Spot can be passed
 * between Android components. writeToParcel writes all seventeen properties in declaration order.
 * The two Timestamps and the SpotLocation write themselves into the same parcel. CREATOR rebuilds
 * a Spot by reading the values back by position, so both methods must change together.
 */
package com.solnetor.model.firebase

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.Timestamp
import java.util.Date

/**
 * Spot object as stored in the Firestore database.
 */
data class Spot(
        var airmapRestrictionColor: String = "",
        var airmapRestrictionReasons: MutableList<String> = mutableListOf(),
        var categories: MutableList<String> = mutableListOf(),
        var creationDate: Long = 0L,
        var creationDateTimestamp: Timestamp = Timestamp(Date()),
        var creator: String = "",
        var currentState: Int = 0,
        var description: String = "",
        var id: String = "",
        var images: MutableList<String> = mutableListOf(),
        var lastUpdate: Long = 0L,
        var lastUpdateTimestamp: Timestamp = Timestamp(Date()),
        var lastUpdatePlatform: String = "",
        var location: SpotLocation = SpotLocation(),
        var notes: String = "",
        var title: String = "",
        var videos: MutableList<String> = mutableListOf()
): Parcelable{

    /**
     * Zero means the parcel carries no file descriptors or other special objects.
     */
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(airmapRestrictionColor)
        parcel.writeStringList(airmapRestrictionReasons)
        parcel.writeStringList(categories)
        parcel.writeLong(creationDate)
        // The Timestamp writes its own fields inline, with no class-name header, so the reader
        // must call Timestamp.CREATOR directly rather than readParcelable.
        creationDateTimestamp.writeToParcel(parcel, 0)
        parcel.writeString(creator)
        parcel.writeInt(currentState)
        parcel.writeString(description)
        parcel.writeString(id)
        parcel.writeStringList(images)
        parcel.writeLong(lastUpdate)
        lastUpdateTimestamp.writeToParcel(parcel, 0)
        parcel.writeString(lastUpdatePlatform)
        // SpotLocation is also written inline, so SpotLocation.CREATOR must consume exactly what
        // this call writes, or every later read shifts.
        location.writeToParcel(parcel, 0)
        parcel.writeString(notes)
        parcel.writeString(title)
        parcel.writeStringList(videos)
    }

    companion object CREATOR : Parcelable.Creator<Spot> {
        // Reads the fields in the same order writeToParcel writes them
        override fun createFromParcel(parcel: Parcel): Spot {
            // Each `!!` throws NullPointerException if a string or list reads back null, for
            // example after a mismatched write order.
            return Spot(
                    parcel.readString()!!,
                    parcel.createStringArrayList()!!,
                    parcel.createStringArrayList()!!,
                    parcel.readLong(),
                    Timestamp.CREATOR.createFromParcel(parcel),
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.createStringArrayList()!!,
                    parcel.readLong(),
                    Timestamp.CREATOR.createFromParcel(parcel),
                    parcel.readString()!!,
                    SpotLocation.CREATOR.createFromParcel(parcel),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.createStringArrayList()!!)
        }

        override fun newArray(size: Int): Array<Spot?> {
            return arrayOfNulls(size)
        }
    }
}
