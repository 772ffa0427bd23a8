/*
 * Callback contract for reacting to a tap on a PushNotification item.
 */
package com.solnetor.adapters

import com.solnetor.model.firebase.PushNotification

interface PushNotificationClickListener {
    fun onClick(notification: PushNotification)
}
