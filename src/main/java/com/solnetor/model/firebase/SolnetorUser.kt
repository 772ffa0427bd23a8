/*
 * Holds one user's profile for Firestore mapping. Every property has a default, so a no-argument
 * constructor exists for deserialization, and the secondary constructor fills only the identity
 * fields.
 */
package com.solnetor.model.firebase

import com.google.firebase.Timestamp
import com.google.firebase.firestore.PropertyName
import java.util.Locale

/**
 * The isProUntil default is Timestamp.now(), taken fresh at each construction.
 */
data class SolnetorUser(
    var uid: String = "",
    var name: String = "",
    var usernameLowercased: String = "",
    var username: String = "",
    var build: String = "",
    var country: String = "",
    var description: String = "",
    var instagram: String = "",
    @get:PropertyName("isVisible") @set:PropertyName("isVisible") var isVisible : Boolean = true,
    var profileImg: String = "",
    var twitter: String = "",
    var youtube: String = "",
    var web: String = "",
    var twitch: String = "",
    var tiktok: String = "",
    var facebook: String = "",
    @get:PropertyName("isProUntil") @set:PropertyName("isProUntil") var isProUntil : Timestamp = Timestamp.now(),
){

    constructor(uid: String, name: String, username: String) : this() {
        this.uid = uid
        this.name = name
        // Stores a lowercase copy beside the original; for example, "AlexR" becomes "alexr". The
        // result follows the device's default locale.
        this.usernameLowercased = username.lowercase(Locale.getDefault())
        this.username = username
    }
}
