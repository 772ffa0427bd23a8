/*
 * Maps four color words to legal restriction levels for flying, each holding a resolved color, a
 * short label and a longer description. getRestrictions resolves the colors through a Context and
 * returns a new HashMap on every call. Callers look levels up by the keys green, yellow, orange
 * and red.
 */
package com.solnetor.common

import android.content.Context

import androidx.core.content.ContextCompat

import com.solnetor.R

/**
 * Legal restriction class with stored values
 */

class LegalRestriction(var color: Int, var short: String, var desc: String){
    companion object {
        /**
         * Any other key gives null on lookup. The fields are var, so a caller can change an entry,
         * and that change stays in its own map because each call builds new objects.
         */
        fun getRestrictions(context: Context): HashMap<String, LegalRestriction> {
            val restrictions = HashMap<String, LegalRestriction>()

            restrictions["green"] = LegalRestriction(ContextCompat.getColor(context, R.color.legal_green), "Safe to fly", "There are no known advisories in this area")
            restrictions["yellow"] = LegalRestriction(ContextCompat.getColor(context, R.color.legal_yellow), "Caution when flying", "There are known advisories in this area and caution should be used")
            restrictions["orange"] = LegalRestriction(ContextCompat.getColor(context, R.color.legal_orange), "Regulated airspace", "Flight is regulated in this area and requires authorization to fly")
            restrictions["red"] = LegalRestriction(ContextCompat.getColor(context, R.color.legal_red), "Strictly regulated airspace", "Flight is strictly regulated in this area (Probably not safe/legal to fly for the majority of people)")
            return restrictions
        }
    }
}
