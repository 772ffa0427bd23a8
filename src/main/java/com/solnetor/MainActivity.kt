/*
 * Hosts the main bottom-navigation screen, swapping fragments into frameContainer. The activity
 * and profile tabs show LoginFragment while user is null. onCreate configures the purchases SDK,
 * shows the map tab, asks for fine location through EasyPermissions and may open the tutorial.
 * Each auth-state change stores the device's FCM token under the signed-in user's id.
 */
package com.solnetor

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import com.revenuecat.purchases.Purchases

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

class MainActivity : UserActivity(), BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Used only to write the messagingTokens collection.
     */
    private val db = FirebaseFirestore.getInstance()
    companion object {
        private const val REQUEST_LOCATION_PERMISSION = 420
        private const val TAG = "Mainy"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_main)

        // Runs on every onCreate, including after the activity is recreated.
        Purchases.debugLogsEnabled = true
        Purchases.configure(this, "YOUR_REVENUECAT_API_KEY")

        // The activity is the selection listener, so taps, and programmatic changes such as
        // LoginFragment setting selectedItemId, go through onNavigationItemSelected.
        findViewById<BottomNavigationView>(R.id.bottomNavigation).setOnNavigationItemSelectedListener(this)
        // The first tab is not on the back stack, so Back from it closes the app; a recreated
        // activity keeps the tab the system restored.
        if (savedInstanceState == null) loadFragment(MapFragment(), addToBackStack = false)

        requestLocationPermission()
        checkShowTutorial()
        window.navigationBarColor = ContextCompat.getColor(this, R.color.colorAccent)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions calls requestLocationPermission again when REQUEST_LOCATION_PERMISSION
        // is granted, because of its AfterPermissionGranted annotation.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }


    override fun onAuthStateChange() {

        // The token arrives asynchronously. If fetching it fails, the failure is logged and
        // nothing is stored.
        val messaging = FirebaseMessaging.getInstance()

        messaging.token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(TAG, "Fetching FCM registration token failed", task.exception)
                return@OnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result

            // user is read when the token arrives, not when the change fired, so a sign-out in
            // between skips the write. set replaces messagingTokens/{uid} with a single token
            // field.
            if (user != null) {
                db.collection("messagingTokens").document(user!!.uid)
                    .set(mapOf("token" to token))
            }
        })

    }

    private fun checkShowTutorial() {
        val sharedPref = getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE)

        if (sharedPref != null) {
            // A missing key reads as false, so the tutorial opens on each onCreate until the flag
            // becomes true.
            val hasSeenTutorial = sharedPref.getBoolean(
                getString(R.string.sp_has_seen_tutorial), false)
            Log.i(TAG, hasSeenTutorial.toString())

            if (!hasSeenTutorial) {
                startActivity(Intent(applicationContext, TutorialContainerActivity::class.java))
            }
        }
    }

    override fun onFirebaseUserUpdated() {
        super.onFirebaseUserUpdated()
    }

    @AfterPermissionGranted(REQUEST_LOCATION_PERMISSION)
    fun requestLocationPermission() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.i(TAG, "Permission granted")
        } else {
            EasyPermissions.requestPermissions(
                this,
                "Please grant the location permission so you can experience solnetor in the best possible way",
                REQUEST_LOCATION_PERMISSION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        }
    }

    /**
     * Returning true marks the tab as selected; any item id not listed returns false and leaves
     * the selection unchanged.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.tab_spots -> {
                loadFragment(MapFragment())
                return true
            }
            R.id.tab_activity -> {
                if (user == null) {
                    loadFragment(LoginFragment())
                } else {
                    loadFragment(ActivityFeedFragment())
                }
                return true
            }
            R.id.tab_profile -> {
                if (user == null) {
                    loadFragment(LoginFragment())
                } else {
                    loadFragment(ProfileFragment())
                }
                return true
            }
        }
        return false
    }

    /**
     * replace removes whatever fragment is in frameContainer. With addToBackStack true, Back
     * restores the previous tab's fragment.
     */
    private fun loadFragment(fragment: Fragment, addToBackStack: Boolean = true) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.frameContainer, fragment)
        if (addToBackStack) transaction.addToBackStack(null)
        transaction.commit()
    }
}
