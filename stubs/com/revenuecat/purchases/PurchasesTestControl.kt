// FOR TESTS ONLY. Stand-in control of the store behind the RevenueCat stand-in (Purchases): what the
// store would decide. No start, setting or app code calls this; only a test's own call can enable
// billing, stock the store, grant an entitlement or let a purchase through. State is kept per
// application (pass any context of the app under test), so each Robolectric test starts clean:
// billing unsupported, no packages, no entitlements, purchases refused.
package com.revenuecat.purchases

import android.content.Context

object PurchasesTestControl {
    /** Whether billing (and the "subscriptions" feature) is supported; default false. */
    @JvmStatic
    fun setBillingSupported(context: Context, supported: Boolean) {
        Purchases.device(context).billingSupported = supported
    }

    /** Stocks the store's current offering with one package per price (e.g. "€2.99"); default none. */
    @JvmStatic
    fun setOfferingPackages(context: Context, vararg prices: String) {
        Purchases.device(context).packages =
            prices.mapIndexed { i, price -> Package("package_$i", Product("product_$i", price)) }
    }

    /** Grants an active entitlement now to the given app user id, or to the current app user. */
    @JvmStatic
    @JvmOverloads
    fun grantEntitlement(context: Context, entitlementId: String, appUserId: String? = null) {
        val device = Purchases.device(context)
        device.grant(appUserId ?: device.appUserId, entitlementId)
    }

    /** Lets the next purchase of a stocked package go through; it grants "pro" to the current user. */
    @JvmStatic
    fun approveNextPurchase(context: Context) {
        Purchases.device(context).approveNextPurchase = true
    }
}
