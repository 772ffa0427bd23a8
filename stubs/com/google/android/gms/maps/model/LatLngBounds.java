// Stand-in for Google Maps' LatLngBounds (play-services-maps needs Play services): a lat/lng rectangle, which may
// cross the 180th meridian (southwest.longitude > northeast.longitude).
package com.google.android.gms.maps.model;

/**
 * Equality here is identity; the Maps SDK's LatLngBounds compares both corners.
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * There is no latitude check here, while the Maps SDK's constructor throws
     * IllegalArgumentException when southwest's latitude exceeds northeast's.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static Builder builder() { return new Builder(); }

    public boolean contains(LatLng p) {
        return southwest.latitude <= p.latitude && p.latitude <= northeast.latitude
                && containsLng(southwest.longitude, northeast.longitude, p.longitude);
    }

    private static boolean containsLng(double west, double east, double lng) {
        return west <= east ? west <= lng && lng <= east : west <= lng || lng <= east;
    }

    @Override public String toString() { return "LatLngBounds{" + southwest + ", " + northeast + "}"; }

    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY, north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN, east = Double.NaN;

        public Builder include(LatLng p) {
            south = Math.min(south, p.latitude);
            north = Math.max(north, p.latitude);
            double lng = p.longitude;
            if (Double.isNaN(west)) {
                west = east = lng;
            } else if (!containsLng(west, east, lng)) {
                // Grow whichever edge needs the shorter stretch to reach the point.
                if (((west - lng) % 360 + 360) % 360 < ((lng - east) % 360 + 360) % 360) west = lng;
                else east = lng;
            }
            return this;
        }

        public LatLngBounds build() {
            if (Double.isNaN(west)) throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
