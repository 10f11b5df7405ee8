// Stand-in for the Google maps add-on's MapController, which no registry serves: keeps the centre and zoom.
package com.google.android.maps;

public class MapController {
    static final int MAX_ZOOM = 21;
    private final MapView mapView;
    GeoPoint center = new GeoPoint(0, 0);
    int zoom = 1;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public int setZoom(int zoomLevel) {
        zoom = Math.max(1, Math.min(MAX_ZOOM, zoomLevel));
        mapView.postInvalidate();
        return zoom;
    }

    public void setCenter(GeoPoint point) {
        center = point;
        mapView.postInvalidate();
    }

    /**
     * Jumps straight to the point, unlike the add-on, which pans there smoothly.
     */
    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    /** Zooms in as far as the given span still fits in the view. */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        int level = MAX_ZOOM;
        while (level > 1 && !mapView.fits(latSpanE6, lonSpanE6, level)) {
            level--;
        }
        setZoom(level);
    }
}
