/*
 * Hosts the login flow: it sets the layout, colours the navigation bar with the accent colour and
 * puts a LoginFragment into frameContainer.
 */
package com.solnetor

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.solnetor.common.CommonKeys

class LoginActivity : UserActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.colorAccent)

        intent.getStringExtra(CommonKeys.EXTRA_SELECTED_USER)

        loadFragment(LoginFragment())
    }

    private fun loadFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.frameContainer, fragment)
        // The back-stack entry is never popped by the back button, because onBackPressed below
        // finishes the whole activity.
        transaction.addToBackStack(null)
        transaction.commit()
    }

    override fun onBackPressed() {
        finish()
    }
}
