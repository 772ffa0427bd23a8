/*
 * Groups compile-time string constants naming Firebase locations for positions, messaging tokens,
 * submitted spots, users, followers, bucket lists, reports and push notifications.
 */
package com.solnetor.common

/**
 * Common keys to use on firebase
 */

class FirebaseKeys {
    companion object {
        /**
         * These are const val, so each use is inlined at compile time.
         */
        const val POSITIONS: String = "positions"
        const val MESSAGING_TOKEN: String = "messagingTokens"
        const val SUBMITTED_SPOTS: String = "submittedSpots"
        const val USERS: String = "users"
        const val FOLLOWERS: String = "followers"
        const val BUCKETLIST: String = "bucketlist"
        const val REPORTS: String = "reports"
        const val PUSH_NOTIFICATIONS: String = "pushNotifications"

    }
}
