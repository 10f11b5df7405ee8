package uk.co.zenmezo.ac.mixedgui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import uk.co.zenmezo.ac.service.GPSService;
import uk.co.zenmezo.ac.service.TripState;
import uk.co.zenmezo.ac.views.ValueViewUpdater;

/**
 * This is an overlay that when added to a MapView:
 * <ul>
 * <li>scrolls the map to re-center at the current gps location
 * <li>discontinues map re-centering if the user scrolls the map
 * <li>records trip paths as they occur
 * <li>displays (blocky!) tracks to record trip paths
 * </ul>
 */
public final class TrackingOverlay extends MyLocationOverlay {
    // Variables which live for the lifetime of the overlay
    private final Paint trackPaint;
    private final MapController mapController;
    private final MapView mapView;

    // Variables which change during the lifetime of the overlay
    boolean recenterPending = false;
    GeoPoint lastPoint = null;
    float lastHeading = 0f;

    public TrackingOverlay(Context context, MapView mapView) {
        super(context, mapView);
        this.mapController = mapView.getController();
        this.mapView = mapView;
        trackPaint = new Paint();
        trackPaint.setColor(Color.DKGRAY);
        trackPaint.setStrokeWidth(5.0f);
        trackPaint.setAlpha(150);
    }

    @Override
    public final synchronized void onLocationChanged(Location location) {
        TripState stats = GPSService.getInstance().getTripStats();
        float speed = stats.instantKmh;
        float heading = stats.heading;

        // GeoPoint takes microdegrees, so 51.5 becomes 51500000. The cast truncates toward zero.
        GeoPoint currentPoint = new GeoPoint(
                (int) (location.getLatitude() * 1E6),
                (int) (location.getLongitude() * 1E6));

        // map decorations get irritating if this is called too often
        if (lastPoint != null && speed > 0f && Math.abs(heading - lastHeading) > 25f) {
            Overlay trackOverlay = new TrackLineOverlay(lastPoint, currentPoint, trackPaint);
            // Inserted at index 0 so track segments sit beneath the other overlays in the list.
            this.mapView.getOverlays().add(0, trackOverlay);
            lastPoint = currentPoint;
            lastHeading = heading;
        }
        // The first fix only seeds lastPoint and lastHeading; no segment is drawn for it.
        if (lastPoint == null) {
            lastPoint = currentPoint;
            lastHeading = heading;
        }
        if (location != null) {
            // Follows the fix while either locate flag is set, or once after a touch cleared
            // followHeadingFlag. It only animates while speed is above zero.
            if (ValueViewUpdater.followHeadingFlag.get() || recenterPending || ValueViewUpdater.followLocationFlag.get()) {
                if (speed > 0f) {
                    mapController.animateTo(currentPoint);
                }
                if (recenterPending) {
                    // A pending recenter is used up by the next fix even if it did not move the
                    // map because speed was zero.
                    recenterPending = false;
                }
            }
        }
        // Lets the base class update its own location marker after the tracking work.
        super.onLocationChanged(location);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event, MapView mapView) {
        // Taps that clear a flag return true without reaching the base class, so that touch does
        // not scroll the map.
        boolean result = true;

        if (event.getAction() == MotionEvent.ACTION_DOWN && ValueViewUpdater.followHeadingFlag.get()) {
            // stop following the heading and ensure that we center at next location update.
            ValueViewUpdater.followHeadingFlag.set(false);
            // Asks for exactly one recenter on the next location fix.
            recenterPending = true;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN && ValueViewUpdater.followLocationFlag.get()) {
            // stop following the location and do not continue auto centering
            ValueViewUpdater.followLocationFlag.set(false);
        } else {
            result = super.onTouchEvent(event, mapView);
        }
        return result;
    }
}
