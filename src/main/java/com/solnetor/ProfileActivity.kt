/*
 * Shows a single ProfileFragment for the user id passed in the intent extra, and closes the whole
 * activity on Back.
 */
package com.solnetor

import android.os.Bundle

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.solnetor.common.CommonKeys

class ProfileActivity : UserActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_profile)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        // getStringExtra yields null when the extra is absent, and that null is passed to
        // ProfileFragment unchanged.
        val selectedUserId = intent.getStringExtra(CommonKeys.EXTRA_SELECTED_USER)
        // A recreated activity keeps the fragment the system restored.
        if (savedInstanceState == null) loadFragment(ProfileFragment(selectedUserId))
    }

    private fun loadFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.frameContainer, fragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    /**
     * Finishing directly means Back never pops the back-stack entry that loadFragment adds.
     */
    override fun onBackPressed() {
        finish()
    }
}
