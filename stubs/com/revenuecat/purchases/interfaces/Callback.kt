// Stand-in for RevenueCat's generic result callback (not served here).
package com.revenuecat.purchases.interfaces

interface Callback<T> {
    fun onReceived(result: T)
}
