/*
 * Holds one notification's sender, recipient, texts, kind and read state. Every constructor
 * parameter has a default, so an instance can be built with no arguments and is dated at creation.
 */
package com.solnetor.model.firebase

import com.google.firebase.Timestamp

class PushNotification(
    val id: String = "",
    val from: String = "",
    val to: String = "",
    val title: String = "",
    val text: String = "",
    val inAppText: String = "",
    val type: Int = FOLLOW,
    var dateSent: Timestamp = Timestamp.now(),
    var metadataId: String = "",
    var read: Boolean = true,
    var showInFeed: Boolean = true,
) {

    companion object {
        /**
         * Codes for type; FOLLOW is the default.
         */
        val FOLLOW = 1
        val LIKE = 2
        val DECLINED = 3
        val PUBLISHED = 4
    }

    override fun toString() =
        "PushNotification(id='$id', from='$from', to='$to', title='$title', text='$text', inAppText='$inAppText', type=$type, dateSent=$dateSent, metadataId='$metadataId', read=$read, showInFeed=$showInFeed)"

}
