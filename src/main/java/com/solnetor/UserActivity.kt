/*
 * Base activity that tracks the signed-in Firebase Auth user and their Firestore users document,
 * and passes every change to subclasses and an attached fragment. onStart registers it as the auth
 * listener. Each auth change either clears firebaseUser or listens to users/{uid}, and each
 * snapshot sets firebaseUser and calls onFirebaseUserUpdated on the activity and the fragment. The
 * base onFirebaseUserUpdated links the Purchases identity to the uid or resets it, and refreshes
 * isUserPro. onStop removes both listeners, so updates arrive only between onStart and onStop.
 */
package com.solnetor

import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.ktx.Firebase
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.identifyWith
import com.solnetor.model.firebase.SolnetorUser
import com.solnetor.utils.HandyUtils

open class UserActivity : AppCompatActivity(), FirebaseAuth.AuthStateListener {

    companion object {
        const val TAG = "UserActivityy"
    }

    /**
     * This holds the Auth account, while firebaseUser holds the Firestore document mapped to
     * SolnetorUser.
     */
    var user: FirebaseUser? = null
    /**
     * When set, the fragment gets the same auth and user-update callbacks as this activity, right
     * after it.
     */
    var fragment: UserFragment? = null

    var firebaseUser: SolnetorUser? = null

    private val USER_TAG = "Usery"

    private lateinit var auth: FirebaseAuth
    private lateinit var db: FirebaseFirestore
    private var userListener: ListenerRegistration? = null

    /**
     * This is written inside HandyUtils' callback, so it can lag behind firebaseUser.
     */
    var isUserPro = false

    /**
     * Android calls this overload only for activities declared with a persistableMode, so the
     * single-argument onCreate below is the one that normally configures Purchases.
     */
    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
        Purchases.debugLogsEnabled = true
        Purchases.configure(this, "REVENUECAT_API_KEY")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Purchases.debugLogsEnabled = true
        Purchases.configure(this, "REVENUECAT_API_KEY")
    }

    override fun onStart() {
        super.onStart()
        // auth and db are first assigned here, so signOut and onStop rely on onStart having
        // already run.
        auth = Firebase.auth
        db = FirebaseFirestore.getInstance()

        auth.addAuthStateListener(this)
    }

    override fun onStop() {
        super.onStop()

        auth.removeAuthStateListener(this)
        // The users document listener stops too; onStart's auth callback adds it again.
        userListener?.remove()
        userListener = null
    }

    open fun onAuthStateChange() {
    }

    /**
     * Subclasses that override this must call super, or the Purchases identity and isUserPro stop
     * following the user.
     */
    open fun onFirebaseUserUpdated() {
        firebaseUser?.let {
            Purchases.sharedInstance.identifyWith(it.uid, {
                Log.i(TAG, "identify error")
            }, {
            });
        } ?: run {
            try {
                // Any exception from reset is logged rather than crashing the activity.
                Purchases.sharedInstance.reset()
            } catch (e: Exception) {
                Log.e(TAG, e.message, e)
            }
        }

        // noPro is true for a null user, so signing out leaves isUserPro false.
        HandyUtils.isUserNoProOrNull(firebaseUser) { noPro ->
            isUserPro = !noPro
        }
    }

    fun showLogin() {
        val loginActivity = Intent(applicationContext, LoginActivity::class.java)
        startActivity(loginActivity)
    }

    fun signOut() {
        Log.i(USER_TAG, "Sign out")
        // This needs a signed-in user. The token document is deleted before signOut, and signOut
        // then fires onAuthStateChanged with a null user.
        val uid = user!!.uid
        db.collection("messagingTokens").document(uid).delete()

        auth.signOut()
    }

    override fun onAuthStateChanged(firebaseAuth: FirebaseAuth) {
        user = firebaseAuth.currentUser

        onAuthStateChange()
        fragment?.onAuthStateChange()
        // The old listener is removed even on sign-out, so a late snapshot for the previous user
        // cannot overwrite the cleared state.
        userListener?.remove()

        if (firebaseAuth.currentUser == null) {
            firebaseUser = null
            onFirebaseUserUpdated()
            fragment?.onFirebaseUserUpdated()
        } else {
            val user = firebaseAuth.currentUser!!
            // Each auth change with a user replaces the snapshot listener of the one before.
            userListener = db.collection("users").document(user.uid)
                    .addSnapshotListener { snap, e ->
                        if (e != null) {
                            Log.e(USER_TAG, e.message, e)
                            // On a read error the user is cleared and the screens are told.
                            firebaseUser = null
                            onFirebaseUserUpdated()
                            fragment?.onFirebaseUserUpdated()
                            return@addSnapshotListener
                        }
                        // toObject gives null when the document does not exist, so a user without
                        // a users document is treated like a signed-out one.
                        firebaseUser = snap?.toObject(SolnetorUser::class.java)
                        onFirebaseUserUpdated()
                        fragment?.onFirebaseUserUpdated()
                    }
        }
    }

}
