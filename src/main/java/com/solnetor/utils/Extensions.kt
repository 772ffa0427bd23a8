package com.solnetor.utils

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.firestore.ListenerRegistration
import com.solnetor.model.firebase.SpotLocation
import java.io.File

/**
 * Extension functions
 */

fun ViewGroup.inflate(layoutRes: Int, attachToRoot: Boolean = false): View =
    LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)

/**
 * Half-way values round to the even neighbour, e.g. 0.125.round(2) gives 12.5 → 12 → 0.12. A zero
 * or negative decimals count leaves mult at 1, which rounds to a whole number.
 */
fun Double.round(decimals: Int): Double {
    var mult = 1.0
    for (i in 0 until decimals) {
        mult *= 10
    }
    return kotlin.math.round(this * mult) / mult
}

fun EditText.textString(): String {
    return text.toString()
}

fun Activity.hideSoftKeyboard() {
    currentFocus?.let {
        val inputMethodManager =
            ContextCompat.getSystemService(this, InputMethodManager::class.java)!!
        inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0)
    }
}

fun LatLng.toSpotLocation(): SpotLocation {
    return SpotLocation(latitude, longitude)
}

/**
 * A missing file reports 0.0. Each larger unit divides the previous one by 1024, e.g. 1,572,864
 * bytes gives 1536.0 KB and then 1.5 MB.
 */
val File.size: Double
    get() = if (!exists()) 0.0 else length().toDouble()

val File.sizeInKb: Double
    get() = size / 1024

val File.sizeInMb: Double
    get() = sizeInKb / 1024

val File.sizeInGb: Double
    get() = sizeInMb / 1024

val File.sizeInTb: Double
    get() = sizeInGb / 1024

/** Stops every listener in the list and empties it. */
fun MutableList<ListenerRegistration>.removeListeners() {
    forEach { it.remove() }
    clear()
}
