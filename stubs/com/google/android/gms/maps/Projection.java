// Stand-in for Google Maps' Projection (play-services-maps needs Play services): Web Mercator over the camera at
// the time it was taken (256 px world at zoom 0; bearing and tilt ignored) and the map view's size in pixels.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double scale, centerX, centerY;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height) {
        this.scale = 256 * Math.pow(2, camera.zoom);
        this.width = width;
        this.height = height;
        centerX = (camera.target.longitude + 180) / 360 * scale;
        double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, camera.target.latitude))));
        centerY = (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * scale;
    }

    private LatLng fromScreen(double px, double py) {
        double x = centerX + px - width / 2.0, y = centerY + py - height / 2.0;
        y = Math.max(0, Math.min(scale, y));
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / scale)))), x / scale * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreen(0, height), northeast = fromScreen(width, 0);
        if (width >= scale) {
            // The whole world's width is on screen.
            southwest = new LatLng(southwest.latitude, -180);
            northeast = new LatLng(northeast.latitude, Math.nextDown(180.0));
        }
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }
}
