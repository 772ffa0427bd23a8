package com.solnetor.utils

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.solnetor.R
import com.solnetor.UserActivity

open class HideKeyboardActivity : UserActivity() {

    /**
     * This runs on every resume, so the listeners are set again each time the screen comes back.
     * Every layout must contain a view with id hideParent.
     */
    override fun onResume() {
        super.onResume()
        // This will make it possible to hide keyboard by touching any view inside the
        // parent view on the screen, and not just the edit text views
        val parent = findViewById<View>(R.id.hideParent)
        setupUI(parent)
    }

    private fun setupUI(view: View) {
        // Set up touch listener for non-text box views to hide keyboard.
        if (view !is EditText) {
            // Returning false lets the touch go on to the view's own handling after the keyboard
            // is hidden.
            view.setOnTouchListener { _, _ ->
                hideSoftKeyboard()
                false
            }
        }
        //If view is that of a container
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val innerView = view.getChildAt(i)
                setupUI(innerView) //Recursively go through all children of view group
            }
        }
    }
}
