/*
 * Bottom sheet showing one spotter's name in a formatted heading, then their build text, or an
 * italic no-build message when the build is empty. The caller sets spotter before showing it.
 * onSaveInstanceState stores just the name and build, and onCreate rebuilds a SolnetorUser from
 * those two values, so a recreated sheet carries only them.
 */
package com.solnetor

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solnetor.model.firebase.SolnetorUser
import com.solnetor.utils.RoundedBottomSheetDialogFragment

class BuildFragment : RoundedBottomSheetDialogFragment() {
    /**
     * Must be set before the sheet is shown; onViewCreated reads it. A sheet the system recreates
     * gets the name and build back from its saved state.
     */
    lateinit var spotter: SolnetorUser

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing key falls back to an empty string, so a missing build is shown as no build.
        savedInstanceState?.let { spotter = SolnetorUser(name = it.getString("name", ""), build = it.getString("build", "")) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves only the two fields onViewCreated reads, under the keys onCreate reads back.
        outState.putString("name", spotter.name)
        outState.putString("build", spotter.build)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_build, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val buildMessage = getString(R.string.build)

        if (view.findViewById<TextView>(R.id.buildLabel) != null) {
            // R.string.build is used as a format string, with the spotter's name as its argument.
            view.findViewById<TextView>(R.id.buildLabel).text = String.format(buildMessage, spotter.name)
        }

        if (spotter.build.isEmpty()) {
            if (view.findViewById<TextView>(R.id.buildDescriptionLabel) != null) {
                // setTypeface keeps the label's current font family and only changes the style.
                // Italic marks the placeholder text, and the else branch sets normal style back
                // for a real build.
                view.findViewById<TextView>(R.id.buildDescriptionLabel)
                    .setTypeface(view.findViewById<TextView>(R.id.buildDescriptionLabel).typeface, Typeface.ITALIC)
                view.findViewById<TextView>(R.id.buildDescriptionLabel).text = getString(R.string.no_build)
            }
        } else {
            if (view.findViewById<TextView>(R.id.buildDescriptionLabel) != null) {
                view.findViewById<TextView>(R.id.buildDescriptionLabel).text = spotter.build
                view.findViewById<TextView>(R.id.buildDescriptionLabel)
                    .setTypeface(view.findViewById<TextView>(R.id.buildDescriptionLabel).typeface, Typeface.NORMAL)
            }
        }

    }

}
