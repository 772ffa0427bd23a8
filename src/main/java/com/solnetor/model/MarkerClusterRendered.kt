/*
 * Draws spots on a Google Map through the clustering library: single spots get one vector pin, and
 * groups get a bitmap showing their member count over a shared background. Call
 * setupClusterIconGenerator before clusters are drawn, or cluster icons keep the generator's
 * default look.
 */
package com.solnetor.model

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.google.maps.android.ui.IconGenerator
import com.solnetor.R
import com.solnetor.utils.HandyUtils

class MarkerClusterRendered : DefaultClusterRenderer<SpotItem> {
    var context: Context
    private val mClusterIconGenerator: IconGenerator
    val clusterIconBig: Drawable

    constructor(context: Context, googleMap: GoogleMap?, clusterManager: ClusterManager<SpotItem>?) : super(
        context,
        googleMap, clusterManager
    ) {
        this.context = context
        mClusterIconGenerator = IconGenerator(this.context)
        clusterIconBig = ContextCompat.getDrawable(this.context, R.drawable.cluster_background)!!
    }

    /**
     * Not called by the constructor, so the label and background apply only after this runs.
     */
    fun setupClusterIconGenerator() {
        setupIconGen(mClusterIconGenerator, clusterIconBig, context)
    }

    override fun shouldRenderAsCluster(cluster: Cluster<SpotItem?>?): Boolean {
        return super.shouldRenderAsCluster(cluster)
    }

    override fun onBeforeClusterItemRendered(item: SpotItem, markerOptions: MarkerOptions?) {
        // Every single spot gets the same pin, whatever the item holds.
        markerOptions!!.icon(
            HandyUtils.bitmapDescriptorFromVector(
                context, R.drawable.ic_spot_marker_default
            )
        )
        super.onBeforeClusterItemRendered(item, markerOptions)
    }

    override fun onBeforeClusterRendered(cluster: Cluster<SpotItem?>?, markerOptions: MarkerOptions?) {
        markerOptions!!.title("cluster")
        super.onBeforeClusterRendered(cluster, markerOptions)
        // This runs after super so the count icon replaces the icon the base renderer sets. For
        // example, a cluster of 12 spots shows "12".
        val icon = mClusterIconGenerator.makeIcon("" + cluster!!.size)
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon))
    }

    private fun setupIconGen(generator: IconGenerator, bg: Drawable, context: Context) {
        val textView = TextView(context)
        // IconGenerator writes the text given to makeIcon into the view with this id, so the count
        // appears here.
        textView.id = R.id.amu_text
        textView.setTextColor(ContextCompat.getColor(context, R.color.fancyBlack))
        textView.gravity = Gravity.CENTER
        // Sizing the label to the background makes the bitmap match it, with the count centred.
        textView.layoutParams = FrameLayout.LayoutParams(bg.intrinsicWidth, bg.intrinsicHeight)
        generator.setContentView(textView)
        generator.setBackground(bg)
    }
}
