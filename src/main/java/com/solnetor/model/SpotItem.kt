package com.solnetor.model

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

/**
 * A spot on the map as the cluster manager sees it.
 */
class SpotItem(private val latLng: LatLng, private val spotTitle: String) : ClusterItem {
    override fun getPosition(): LatLng = latLng

    override fun getTitle(): String = spotTitle

    /**
     * Returns null, so cluster markers carry a title and no snippet.
     */
    override fun getSnippet(): String? = null
}
