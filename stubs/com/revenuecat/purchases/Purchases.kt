// Stand-in for RevenueCat's Purchases SDK (not served here): a billing client with no store behind it.
// Billing is unsupported, the store sells nothing, no entitlement is active and every purchase fails,
// unless a test allows otherwise through PurchasesTestControl. Results arrive on the main looper.
package com.revenuecat.purchases

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.revenuecat.purchases.interfaces.Callback
import java.util.UUID
import java.util.WeakHashMap

class Purchases private constructor(private val device: Device) {

    /** Switches to a new anonymous app user, as on sign-out. */
    fun reset() {
        device.appUserId = Device.anonymousId()
    }

    internal fun identify(appUserId: String, onSuccess: (PurchaserInfo) -> Unit) {
        device.appUserId = appUserId
        getPurchaserInfo(onSuccess)
    }

    internal fun getPurchaserInfo(onSuccess: (PurchaserInfo) -> Unit) {
        val info = device.purchaserInfo()
        onMain { onSuccess(info) }
    }

    internal fun getOfferings(onError: (PurchasesError) -> Unit, onSuccess: (Offerings) -> Unit) {
        val packages = device.packages
        if (packages.isEmpty()) {
            onMain { onError(PurchasesError("There are no products registered in the store")) }
        } else {
            onMain { onSuccess(Offerings(Offering("default", packages))) }
        }
    }

    internal fun purchase(pkg: Package, onError: (PurchasesError, Boolean) -> Unit,
                          onSuccess: (Product, PurchaserInfo) -> Unit) {
        if (!device.approveNextPurchase || pkg !in device.packages) {
            // The userCancelled flag is always false here, since this stub never shows a purchase
            // screen the user could dismiss.
            onMain { onError(PurchasesError("The store did not complete the purchase"), false) }
            return
        }
        device.approveNextPurchase = false
        // A successful purchase always grants the fixed "pro" entitlement, whatever the package.
        device.grant(device.appUserId, "pro")
        val info = device.purchaserInfo()
        onMain { onSuccess(pkg.product, info) }
    }

    companion object {
        @JvmStatic
        var debugLogsEnabled = false

        private var instance: Purchases? = null
        private val devices = WeakHashMap<Context, Device>()

        @JvmStatic
        val sharedInstance: Purchases
            get() = instance ?: throw UninitializedPropertyAccessException("Purchases.configure was not called")

        /**
         * The API key is ignored, while RevenueCat's configure uses it to reach its backend.
         */
        @JvmStatic
        fun configure(context: Context, apiKey: String): Purchases =
            Purchases(device(context)).also { instance = it }

        @JvmStatic
        fun isBillingSupported(context: Context, callback: Callback<Boolean>) {
            val supported = device(context).billingSupported
            onMain { callback.onReceived(supported) }
        }

        /**
         * The feature name is ignored, so any feature is reported as supported exactly when
         * billing is.
         */
        @JvmStatic
        fun isFeatureSupported(feature: String, context: Context, callback: Callback<Boolean>) {
            isBillingSupported(context, callback)
        }

        /** The billing state of the app (device) the context belongs to. */
        internal fun device(context: Context): Device =
            devices.getOrPut(context.applicationContext) { Device() }

        internal fun onMain(action: () -> Unit) {
            Handler(Looper.getMainLooper()).post(action)
        }
    }
}

internal class Device {
    var appUserId = anonymousId()
    var billingSupported = false
    var packages: List<Package> = emptyList()
    var approveNextPurchase = false
    private val entitlements = HashMap<String, MutableSet<String>>()

    fun grant(appUserId: String, entitlementId: String) {
        entitlements.getOrPut(appUserId) { HashSet() }.add(entitlementId)
    }

    fun purchaserInfo() = PurchaserInfo(appUserId, EntitlementInfos(
        entitlements[appUserId].orEmpty().associateWith { EntitlementInfo(it, true) }))

    companion object {
        fun anonymousId() = "\$RCAnonymousID:" + UUID.randomUUID().toString().replace("-", "")
    }
}

/**
 * The onError of identifyWith and getPurchaserInfoWith is never called, because these stub calls
 * cannot fail.
 */
fun Purchases.identifyWith(appUserID: String, onError: (PurchasesError) -> Unit = {},
                           onSuccess: (PurchaserInfo) -> Unit) = identify(appUserID, onSuccess)

fun Purchases.getPurchaserInfoWith(onError: (PurchasesError) -> Unit = {},
                                   onSuccess: (PurchaserInfo) -> Unit) = getPurchaserInfo(onSuccess)

fun Purchases.getOfferingsWith(onError: (PurchasesError) -> Unit = {},
                               onSuccess: (Offerings) -> Unit) = getOfferings(onError, onSuccess)

/**
 * The activity is ignored and no store screen opens, while RevenueCat uses it to launch the
 * store's purchase flow.
 */
fun Purchases.purchasePackageWith(activity: Activity, packageToPurchase: Package,
                                  onError: (PurchasesError, userCancelled: Boolean) -> Unit = { _, _ -> },
                                  onSuccess: (product: Product, purchaserInfo: PurchaserInfo) -> Unit) =
    purchase(packageToPurchase, onError, onSuccess)
