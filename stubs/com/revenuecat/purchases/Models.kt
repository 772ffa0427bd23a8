// Stand-in for RevenueCat's result types (not served here): purchaser info, entitlements, offerings,
// packages, store products and errors, as plain values.
package com.revenuecat.purchases

class PurchaserInfo(val originalAppUserId: String, val entitlements: EntitlementInfos)

class EntitlementInfos(val all: Map<String, EntitlementInfo>) {
    operator fun get(identifier: String): EntitlementInfo? = all[identifier]
}

class EntitlementInfo(val identifier: String, val isActive: Boolean)

class Offerings(val current: Offering?)

class Offering(val identifier: String, val availablePackages: List<Package>)

class Package(val identifier: String, val product: Product)

/** The store's product behind a package; price is the store's formatted price, e.g. "€2.99". */
class Product(val sku: String, val price: String)

class PurchasesError(val message: String) {
    override fun toString() = "PurchasesError($message)"
}
