// Stand-in for Google Maps' BitmapDescriptorFactory (play-services-maps needs Play services): makes marker images.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {}

    /**
     * Needs nothing set up here; Google Maps' factory throws until the maps library is
     * initialized.
     */
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) { return new BitmapDescriptor(bitmap); }
}
