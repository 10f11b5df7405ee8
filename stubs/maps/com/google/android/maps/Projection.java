// Stand-in for the Google maps add-on's Projection, which no registry serves: Web Mercator pixels
// around the controller's centre at its zoom.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    static double worldX(GeoPoint p, int zoom) {
        return (p.getLongitudeE6() / 1E6 + 180.0) / 360.0 * (256 << zoom);
    }

    static double worldY(GeoPoint p, int zoom) {
        double lat = Math.toRadians(p.getLatitudeE6() / 1E6);
        return (1.0 - Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI) / 2.0 * (256 << zoom);
    }

    public Point toPixels(GeoPoint in, Point out) {
        MapController c = mapView.getController();
        if (out == null) {
            out = new Point();
        }
        out.x = (int) Math.round(worldX(in, c.zoom) - worldX(c.center, c.zoom) + mapView.getWidth() / 2.0);
        out.y = (int) Math.round(worldY(in, c.zoom) - worldY(c.center, c.zoom) + mapView.getHeight() / 2.0);
        return out;
    }
}
