/*
 * Shows one tutorial page chosen by the index in its "POSITION" argument. onCreate reads that
 * index, so the arguments must be set before the fragment is created, as the adapter does.
 * onCreateView then picks the layout and onViewCreated sets the background colour. A skip button,
 * where the layout has one, records in shared preferences that the tutorial was seen and then
 * closes the host activity.
 */
package com.solnetor.tutorial

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.solnetor.R

class TutorialPageFragment : Fragment() {

    companion object {
        const val TAG = "TutorialPagy"
    }

    /**
     * Stays -1 until onCreate reads the argument. Only 0..5 get their own layout and colour; other
     * values fall back to defaults.
     */
    var position = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment has no arguments. A bundle without the key yields 0, which means
        // page 0.
        position = arguments!!.getInt("POSITION")

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layout: Int = when (position) {
            0 -> R.layout.fragment_tutorial_page0
            1 -> R.layout.fragment_tutorial_page1
            2 -> R.layout.fragment_tutorial_page2
            3 -> R.layout.fragment_tutorial_page3
            4 -> R.layout.fragment_tutorial_page4
            5 -> R.layout.fragment_tutorial_page_end
            else -> R.layout.fragment_tutorial_page0
        }
        return layoutInflater.inflate(layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        when (position) {
            // Page 0 keeps whatever background its layout defines.
            0 -> return
            1 -> {
                view.setBackgroundColor(ContextCompat.getColor(context!!, R.color.colorAccent))
            }
            2 -> {
                view.setBackgroundColor(ContextCompat.getColor(context!!, R.color.colorPrimary))
            }
            3 -> {
                view.setBackgroundColor(ContextCompat.getColor(context!!, R.color.colorAccent))
            }
            4 -> {
                view.setBackgroundColor(ContextCompat.getColor(context!!, R.color.colorPrimary))
            }
            5 -> {
                view.setBackgroundColor(ContextCompat.getColor(context!!, R.color.colorAccent))
            }
            else -> {
                view.setBackgroundColor(ContextCompat.getColor(context!!, R.color.colorPrimary))
            }
        }
        // findViewById gives null when the inflated layout has no skipBtn. The setOnClickListener
        // call then throws, and the catch only logs it.
        try {
            view.findViewById<Button>(R.id.skipBtn).setOnClickListener {
                activity?.let {
                    saveToSP()
                    it.finish()
                }
            }
        }catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }
    }

    private fun saveToSP() {
        activity?.let {
            val sharedPref = it.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE
            ) ?: return@let

            // apply writes to disk in the background, so finish() called right after saveToSP does
            // not wait for the write.
            with(sharedPref.edit()) {
                putBoolean(getString(R.string.sp_has_seen_tutorial), true)
                apply()
            }
        }
    }
}
