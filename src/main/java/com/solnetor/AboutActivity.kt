/*
 * Shows the about screen: social and legal links, a logout action, the app version and the user's
 * subscription state. The layout is set in onCreate, but every click listener and label is wired
 * by populateFields, which runs only from onFirebaseUserUpdated. The subscription views are chosen
 * by the purchase SDK's "pro" entitlement first and, failing that, by the user's isProUntil date
 * through hasUserFreePro. Every external link goes through openLink as a view intent.
 */
package com.solnetor

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getPurchaserInfoWith
import info.androidhive.fontawesome.FontTextView
import java.text.SimpleDateFormat
import java.util.Date

class AboutActivity : UserActivity() {

/**
 * Reassigned on each showSuccessDialog call, so it holds only the latest dialog, and reading it
 * before the first call throws.
 */
private lateinit var alertDialog: AlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
    }

    /**
     * Each run sets every listener again, replacing the earlier ones, and asks the purchase SDK
     * for the subscription state again.
     */
    private fun populateFields() {
        findViewById<FontTextView>(R.id.aboutTwitterIcon).setOnClickListener {
            openLink("https://www.twitter.com/placescout")
        }
        findViewById<FontTextView>(R.id.aboutInstaIcon).setOnClickListener {
            openLink("https://www.instagram.com/placescout")
        }
        findViewById<ImageView>(R.id.aboutTiktokIcon).setOnClickListener {
            openLink("https://www.tiktok.com/@placescout")
        }
        findViewById<FontTextView>(R.id.aboutFacebookIcon).setOnClickListener {
            openLink("https://www.facebook.com/placescout")
        }
        findViewById<FontTextView>(R.id.aboutDiscordIcon).setOnClickListener {
            openLink("https://discord.gg/EXAMPLE_INVITE")
        }
        findViewById<Button>(R.id.aboutBackBtn).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.websiteLabel).setOnClickListener {
            openLink("https://www.placescout.example")
        }
        findViewById<Button>(R.id.logoutBtn).setOnClickListener {
            signOut()

            // Signing out comes first. FLAG_ACTIVITY_CLEAR_TOP then brings up MainActivity and, if
            // an instance is already in the task, finishes the activities above it, this one
            // included.
            val intent = Intent(this, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.tacContainer).setOnClickListener {
            openLink("https://www.placescout.example/legal/terms-and-conditions")
        }

        findViewById<LinearLayout>(R.id.ppContainer).setOnClickListener {
            openLink("https://www.placescout.example/legal/privacy-policy")
        }

        findViewById<LinearLayout>(R.id.opensourceContainer).setOnClickListener {
            startActivity(Intent(this, OssLicensesMenuActivity::class.java))
        }

        // cancel sub button
        Purchases.sharedInstance.getPurchaserInfoWith({ }, { purchaserInfo ->
            if (purchaserInfo.entitlements["pro"]?.isActive == true) {

                // hide/show appropriately
                findViewById<Button>(R.id.cancelSubscriptionLabel).visibility = View.VISIBLE
                // Reached only when the "pro" entitlement is active. The error callback above is
                // empty, so a failed lookup leaves these views as the layout defined them.
                findViewById<Button>(R.id.cancelSubscriptionLabel).setOnClickListener {
                    showSuccessDialog()
                }
                findViewById<Button>(R.id.cancelSubscriptionLabel).isEnabled = true
                findViewById<TextView>(R.id.freeSubLabel).visibility = View.GONE
            }
            else {
                // Without an active entitlement, a future isProUntil shows the free-pro end date.
                // Otherwise both subscription views are hidden and the cancel button is disabled.
                if (hasUserFreePro()) {
                    // hasUserFreePro returns true only when firebaseUser is non-null. The end date
                    // is formatted with sdf as a two-digit day, short month name and four-digit
                    // year.
                    findViewById<TextView>(R.id.freeSubLabel).setText(String.format(
                        getString(R.string.your_free_solnetor_pro_runs),
                        sdf.format((firebaseUser!!.isProUntil).toDate()),
                        ))

                    findViewById<TextView>(R.id.freeSubLabel).visibility = View.VISIBLE
                    findViewById<Button>(R.id.cancelSubscriptionLabel).visibility = View.GONE
                    findViewById<Button>(R.id.cancelSubscriptionLabel).isEnabled = false
                } else {
                    findViewById<Button>(R.id.cancelSubscriptionLabel).visibility = View.GONE
                    findViewById<TextView>(R.id.freeSubLabel).visibility = View.GONE
                    findViewById<Button>(R.id.cancelSubscriptionLabel).isEnabled = false
                }
            }
        })

        // get version
        try {
            // Flags of 0 ask for basic package info only. If the package is not found, the
            // exception is logged and versionLabel keeps its layout text.
            val packageInfo: PackageInfo = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0)
            val version = packageInfo.versionName
            findViewById<TextView>(R.id.versionLabel).text = "placescout v$version"
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    override fun onFirebaseUserUpdated() {
        super.onFirebaseUserUpdated()
        populateFields()
    }

    /**
     * The pattern has no explicit locale, so month names follow the device's default locale.
     */
    var sdf = SimpleDateFormat("dd MMM yyyy")
    fun hasUserFreePro(): Boolean {
        // The end date must be strictly after the current instant: an isProUntil equal to now
        // gives 0 and counts as expired, and a null user gives false.
        return if (firebaseUser != null)
            ((firebaseUser!!.isProUntil).toDate()).compareTo(Date()) > 0
        else  false
    }

    /**
     * Shows the cancel-subscription message with one dismiss button. Tapping outside the dialog or
     * pressing back also closes it.
     */
    fun showSuccessDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.cancel_sub_dialog_text)
        builder.setTitle(R.string.cancel_sub_dialog_title)
        builder.setNegativeButton(R.string.alright) { dialog, which ->
            dialog.dismiss()
        }

        alertDialog = builder.create()
        alertDialog.setCanceledOnTouchOutside(true)
        alertDialog.setCancelable(true)
        alertDialog.show()
    }

    private fun openLink(link: String) {
        // Hands the parsed URI to whichever app handles ACTION_VIEW for it.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        startActivity(intent)
    }

}
