// Stand-in for Google Maps' VisibleRegion (play-services-maps needs Play services): the map area on screen.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    /**
     * The SDK class also has the four corner points; here only the bounds.
     */
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) { this.latLngBounds = latLngBounds; }
}
