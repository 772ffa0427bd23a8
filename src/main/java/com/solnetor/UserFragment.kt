/*
 * Registers itself as the host UserActivity's fragment in onStart and onResume and clears that
 * link in onPause; subclasses override the empty hooks.
 */
package com.solnetor

import androidx.fragment.app.Fragment

open class UserFragment : Fragment() {
    var userActivity: UserActivity? = null

    override fun onStart() {
        super.onStart()
        // The cast throws ClassCastException if the host activity is not a UserActivity.
        userActivity = activity as UserActivity
        userActivity?.fragment = this
    }

    override fun onResume() {
        super.onResume()
        userActivity = activity as UserActivity
        userActivity?.fragment = this
    }

    override fun onPause() {
        super.onPause()
        userActivity?.fragment = null
    }

    open fun onAuthStateChange(){

    }

    open fun onFirebaseUserUpdated(){

    }

}
