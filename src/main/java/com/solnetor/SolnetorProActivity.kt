/*
 * Shows a screen for buying a pro subscription through the RevenueCat Purchases SDK. Control
 * starts when UserActivity reports a user update. updateScreen asks HandyUtils whether the
 * Firestore user is pro, then either shows the already-pro state or checks billing support. When
 * billing is supported, showBuyOption loads offerings, fills in the price and wires the buy
 * button. buy() starts the purchase with solnetorPackage, which only the offerings callback sets,
 * and calls updateScreen again after an error or once the pro entitlement is active.
 */
package com.solnetor

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.revenuecat.purchases.EntitlementInfo
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.interfaces.Callback
import com.revenuecat.purchases.purchasePackageWith
import com.solnetor.utils.HandyUtils

class SolnetorProActivity : UserActivity() {

    companion object {
        const val TAG = "Proy"
    }

    /**
     * Because this is lateinit, reading it in buy() before the offerings callback has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var solnetorPackage: Package

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_solnetor_pro)

        window.navigationBarColor = ContextCompat.getColor(
                this, R.color.colorAccent
        )

        findViewById<CardView>(R.id.proBackBtn).setOnClickListener {
            finish()
        }
    }

    /**
     * This user-update hook drives the whole screen; onCreate only builds the layout and the back
     * card.
     */
    override fun onFirebaseUserUpdated() {
        super.onFirebaseUserUpdated()
        updateScreen()
    }

    private fun updateScreen() {
        val progressBar = findViewById<ProgressBar>(R.id.proLoadingProgressBar)
        progressBar.visibility = View.VISIBLE

        // With no Firestore user nothing here runs, so the spinner shown above stays visible.
        firebaseUser?.let {
            HandyUtils.isUserPro(it) { isUserPro ->
                if (isUserPro) {
                    showAlreadyHaveSolnetorPro()
                } else {
                    checkIfPurchasesAvailable()
                }
            }
        }
    }

    /**
     * Each of the two checks decides the screen on its own, so the callback that arrives last sets
     * what is shown.
     */
    private fun checkIfPurchasesAvailable() {
        Purchases.isBillingSupported(applicationContext, object: Callback<Boolean> {
            override fun onReceived(b: Boolean) {
                if (b) showBuyOption() else showNotAvailable()
            }
        })
        Purchases.isFeatureSupported("subscriptions", applicationContext, object: Callback<Boolean> {
            override fun onReceived(b: Boolean) {
                if (b) showBuyOption() else showNotAvailable()
            }
        })
    }

    private fun showBuyOption() {
        // The first lambda is the error handler and does nothing, so on an error the price label
        // keeps its layout text. The button below is still enabled even though solnetorPackage
        // may never be set.
        Purchases.sharedInstance.getOfferingsWith({
        }, { offerings ->
            // The last package of the current offering is the one offered here
            solnetorPackage = offerings.current!!.availablePackages[offerings.current!!.availablePackages.size - 1]
            val monthlyLabel = findViewById<TextView>(R.id.monthlyPriceLabel)
            // product.price is already a formatted price string, and the monthly_price resource
            // supplies the text around it.
            monthlyLabel.text = String.format(getString(R.string.monthly_price), solnetorPackage.product.price)

            // Logs the first package's price, which is a different package from the one shown
            // whenever the current offering has more than one.
            Log.i(TAG, offerings.current!!.availablePackages[0].product.price)
        })

        // These lines run right away, not in the offerings callback, so the button shows while the
        // price may still be loading.
        findViewById<CardView>(R.id.getProButtonContainer).visibility = View.VISIBLE
        findViewById<Button>(R.id.getProButton).isEnabled = true
        findViewById<ProgressBar>(R.id.proLoadingProgressBar).visibility = View.GONE

        // setOnClickListener replaces any earlier listener, so calling this method again does not
        // stack buy() calls.
        findViewById<Button>(R.id.getProButton).setOnClickListener {
            buy()
        }
    }

    private fun showAlreadyHaveSolnetorPro() {
        val monthlyLabel = findViewById<TextView>(R.id.monthlyPriceLabel)
        monthlyLabel.text = getString(R.string.already_have_solnetor_pro)
        monthlyLabel.textAlignment = View.TEXT_ALIGNMENT_CENTER

        findViewById<CardView>(R.id.getProButtonContainer).visibility = View.GONE
        findViewById<Button>(R.id.getProButton).isEnabled = false
        findViewById<ProgressBar>(R.id.proLoadingProgressBar).visibility = View.GONE
    }

    private fun showNotAvailable() {
        val monthlyLabel = findViewById<TextView>(R.id.monthlyPriceLabel)
        monthlyLabel.text = getString(R.string.not_available)

        findViewById<CardView>(R.id.getProButtonContainer).visibility = View.GONE
        findViewById<Button>(R.id.getProButton).isEnabled = false
        findViewById<ProgressBar>(R.id.proLoadingProgressBar).visibility = View.GONE
    }

    private fun buy() {
        findViewById<ProgressBar>(R.id.proLoadingProgressBar).visibility = View.VISIBLE
        // A user cancel also lands in this error handler, so the screen reloads whether the
        // purchase failed or was dismissed.
        Purchases.sharedInstance.purchasePackageWith(this, solnetorPackage, { error, cancelled ->
            Log.i(TAG, error.message)

            updateScreen()
            // this is the error handler
        }, { product, purchaserInfo ->
            // this is the success handler
            val entitlement: EntitlementInfo? = purchaserInfo.entitlements["pro"]
            // The "pro" key must match the entitlement identifier configured in RevenueCat. When
            // the entitlement is missing or inactive, nothing hides the spinner that buy() made
            // visible.
            if (entitlement !== null) {
                if (entitlement.isActive) {
                    updateScreen()
                }
            }
        })
    }

    /**
     * Back closes this screen directly.
     */
    override fun onBackPressed() {
        finish()
    }

}
