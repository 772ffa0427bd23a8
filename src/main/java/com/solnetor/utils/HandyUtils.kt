/*
 * Stateless helpers for pro status, links, map icons, categories, coordinates, count formatting,
 * unit conversion and device location, all held in a companion object. The pro checks report
 * through callbacks. isUserPro asks the purchases SDK for purchaser info and reports true if the
 * "pro" entitlement is active or the user's isProUntil date is still ahead. isUserNoProOrNull
 * inverts that result. getDeviceLocation is a suspend function, so it must run inside a coroutine.
 */
package com.solnetor.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.util.Log
import android.util.TypedValue
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getPurchaserInfoWith
import com.solnetor.common.Category
import com.solnetor.model.firebase.SolnetorUser
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Date
import kotlin.math.roundToInt
import kotlinx.coroutines.tasks.await
import pub.devrel.easypermissions.EasyPermissions

class HandyUtils {

    companion object {
        /**
         * If the purchaser info request fails, the error is logged and completion is not invoked.
         */
        fun isUserPro(user: SolnetorUser, completion: (isUserPro: Boolean) -> Unit) {
            Purchases.sharedInstance.getPurchaserInfoWith(
                onError = {
                    Log.e("HandyPurchasy", it.message)
                },
                onSuccess = {
                    val isUserProUntil = user.isProUntil.toDate() > Date()
                    val entitlement = it.entitlements["pro"]
                    completion(if (entitlement != null && entitlement.isActive) {
                        true
                    } else {
                        isUserProUntil
                    })
                }
            )
        }

        fun openLink(link: String, context: Context) {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(
                link
            ))
            ContextCompat.startActivity(context, i, null)
        }

        fun isUserNoProOrNull(user: SolnetorUser?, completion: (isUserPro: Boolean) -> Unit) {
            // A null user goes straight to completion(true) without contacting the purchases SDK.
            user?.let {
                isUserPro(it) { isUserPro ->
                    completion(!isUserPro)
                }
            } ?: completion(true)
        }

        fun bitmapDescriptorFromVector(context: Context, vectorResId: Int): BitmapDescriptor? {
            val vectorDrawable = ContextCompat.getDrawable(context, vectorResId)
            vectorDrawable?.let {
                // The drawable is drawn at a fixed 100 by 100 pixels, whatever the screen density.
                it.setBounds(0, 0, 100, 100)
                val bitmap = Bitmap.createBitmap(
                    100, 100, Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)
                it.draw(canvas)
                return BitmapDescriptorFactory.fromBitmap(bitmap)
            }
            return null
        }

        /**
         * Convenience method to get the Category objects given the strings
         */
        fun getSelectedCategories(
            selectedCategories: List<String>,
            context: Context
        ): List<Category> {
            val categories = Category.getCategories(context)
            // Names must match exactly and unknown names are dropped. The result follows the order
            // of getCategories, not the order of selectedCategories.
            return categories.filter {
                it.name in selectedCategories
            }
        }

        fun validateLatitude(latitude: Double): Boolean {
            // Both bounds are inclusive. NaN fails both comparisons and is rejected.
            return (latitude >= -90 && latitude <= 90)
        }

        fun validateLongitude(longitude: Double): Boolean {
            return (longitude >= -180 && longitude <= 180)
        }

        fun validateCoordinates(lat: Double, lng: Double): Boolean {
            return validateLatitude(lat) && validateLongitude(lng)
        }

        /**
         * Accommodates for large numbers like 2000 or 12 000 where thousands
         * may be shown as 2k or 12k.
         */
        fun formatCount(count: Int): String {
            // Anything under 1000 will do
            if (count < 1000) {
                return count.toString()
            }

            // Going through toString keeps the short decimal text instead of the double's binary
            // expansion. RoundingMode.UP at scale 1 rounds away from zero. For example, 1234
            // becomes 1.234, then 1.3, giving "1.3k". 2000 becomes 2.0, which passes the
            // whole-number test below and gives "2k".
            val dec = BigDecimal((count / 1000.0).toString()).setScale(1, RoundingMode.UP)
            val rounded = dec.toDouble()
            // Above 100k the decimal is dropped, e.g. 150,050 gives "150k". A count of 999,999
            // gives "1000k".
            if (rounded > 100 || rounded.roundToInt()
                    .toDouble() == rounded
            ) {
                return "${rounded.roundToInt()}k"
            }
            return "${rounded}k"
        }

        fun convertPixelsToSp(px: Float, context: Context): Float {
            // scaledDensity includes the user's font-size setting, so this result differs from the
            // dp conversions below.
            return px / context.resources.displayMetrics.scaledDensity
        }

        fun convertSpToPixels(sp: Float, context: Context): Int {
            // toInt truncates toward zero rather than rounding.
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                sp, context.resources.displayMetrics
            ).toInt()
        }

        suspend fun getDeviceLocation(context: Context?): LatLng? {
            /*
             * Get the best and most recent location of the device, which may be null in rare
             * cases when a location is not available.
             */
            try {
                // Without fine location permission no request is made and null is returned. A null
                // context throws inside the try, which is logged and also gives null.
                if (EasyPermissions.hasPermissions(
                        context!!,
                        android.Manifest.permission.ACCESS_FINE_LOCATION
                    )
                ) {
                    val locationResult =
                        LocationServices.getFusedLocationProviderClient(context)
                            .lastLocation
                    // await suspends until the last-known location task completes. The !! turns a
                    // missing location into an exception that the catch logs, so the caller still
                    // gets null.
                    val geoPoint = locationResult.await()!!
                    return LatLng(geoPoint.latitude, geoPoint.longitude)
                }
            } catch (e: Exception) {
                Log.e("Exception: %s", e.message, e)
            }
            return null
        }

        fun convertDpToPixel(dp: Float, context: Context): Float {
            val resources = context.resources
            val metrics = resources.displayMetrics
            // densityDpi / 160 is the dp scale factor. At 480 dpi it is 3, so 10dp becomes 30px.
            return dp * (metrics.densityDpi / 160f)
        }

        fun convertPixelsToDp(px: Float, context: Context): Float {
            val resources = context.resources
            val metrics = resources.displayMetrics
            return px / (metrics.densityDpi / 160f)
        }
    }
}
