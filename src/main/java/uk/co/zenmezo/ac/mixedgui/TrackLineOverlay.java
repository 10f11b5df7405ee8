/*
 * Map overlay for one straight segment between two fixed geographic points, reprojected to screen
 * pixels on every draw.
 */
package uk.co.zenmezo.ac.mixedgui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

/**
 * Draws lines by calculating where map points correspond to screen pixels.  changes as the
 * zoom level and pane changes.
 */
public final class TrackLineOverlay extends Overlay {
    private final GeoPoint from;
    private final GeoPoint to;
    private final Paint paint;

    public TrackLineOverlay(GeoPoint from, GeoPoint to, Paint paint) {
        super();
        this.from = from;
        this.to = to;
        this.paint = paint;
    }

    @Override
    public final void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // The projection is fetched on each draw because it follows the current zoom and pan, so
        // pixel positions cached earlier would drift.
        Projection projection = mapView.getProjection();
        Point p1 = new Point();
        Point p2 = new Point();
        projection.toPixels(from, p1);
        projection.toPixels(to, p2);
        // Draws in screen pixels with the caller's paint; TrackingOverlay passes its single paint
        // to every segment it creates.
        canvas.drawLine(p1.x, p1.y, p2.x, p2.y, this.paint);
        super.draw(canvas, mapView, shadow);
    }
}
