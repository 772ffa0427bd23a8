// Stand-in for OpenSooq's Gligar image picker builder (not served here): starts PickerActivity for a
// result holding the chosen image paths in the IMAGES_RESULT ("images") string array extra.
package com.opensooq.supernova.gligar

import android.app.Activity
import android.content.Intent

class GligarPicker {
    private var requestCode = 0
    private var limit = 10
    private var activity: Activity? = null

    fun requestCode(requestCode: Int) = apply { this.requestCode = requestCode }

    fun limit(limit: Int) = apply { this.limit = limit }

    fun withActivity(activity: Activity) = apply { this.activity = activity }

    fun show() {
        val activity = checkNotNull(activity) { "GligarPicker needs withActivity before show" }
        val intent = Intent(activity, PickerActivity::class.java).putExtra(PickerActivity.LIMIT, limit)
        activity.startActivityForResult(intent, requestCode)
    }

    companion object {
        const val IMAGES_RESULT = "images"
    }
}
