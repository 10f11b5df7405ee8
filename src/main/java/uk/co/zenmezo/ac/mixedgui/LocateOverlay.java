/*
 * Map overlay that draws two tappable icons in the top corners and turns taps on them into follow
 * modes. The left icon sets followHeadingFlag and the right sets followLocationFlag, and each tap
 * also centres the map on the GPS service's current fix. These shared ValueViewUpdater flags then
 * hide the icons while a mode is on. After creation the icons pulse in size for about three
 * seconds, then settle at 40 density-scaled pixels.
 */
package uk.co.zenmezo.ac.mixedgui;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import uk.co.zenmezo.ac.service.GPSService;
import uk.co.zenmezo.ac.views.ValueViewUpdater;

public final class LocateOverlay extends Overlay {

    Drawable viewIcon;
    Drawable locationIcon;
    boolean animating;
    int iconSize;
    float density;
    long startTime;

    public LocateOverlay(Activity activity) {
        viewIcon = activity.getResources().getDrawable(android.R.drawable.ic_menu_view);
        locationIcon = activity.getResources().getDrawable(android.R.drawable.ic_menu_mylocation);

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = dm.density;
        final int baseIconSize = 40;
        // Scales 40 to screen pixels; for example, density 1.5 gives 60 pixels per side.
        iconSize = (int) (baseIconSize * density);
        startTime = System.currentTimeMillis();
        animating = true;
    }

    @Override
    public final void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (animating) {
            long elapsed = System.currentTimeMillis() - startTime;

            // Size swings between 1 and 1.5 times the base as |sin(seconds)|/2 rises and falls. It
            // peaks near 1.57 s, where 60 pixels at density 1.5 become 90.
            iconSize = (int) (40 * density * (1.0 + Math.abs(Math.sin(((float) elapsed / 1000.0))) / 2));

            // After 3.1 s, close to one period pi of |sin|, the pulse stops and the size snaps
            // back to base.
            if (elapsed > 3100) {
                animating = false;
                iconSize = (int) (40 * density);
            }
        }
        // Both icons are hidden while followHeadingFlag is set; the right icon is also hidden
        // while followLocationFlag is set.
        if (!ValueViewUpdater.followHeadingFlag.get()) {

            // Bounds are reset on every draw, and onTouchEvent hit-tests against them, so a tap
            // only counts where the icon was last drawn.
            viewIcon.setBounds(0, 0, iconSize, iconSize);
            viewIcon.draw(canvas);
            if (!ValueViewUpdater.followLocationFlag.get()) {
                locationIcon.setBounds(mapView.getWidth() - iconSize, 0, mapView.getWidth(), iconSize);
                locationIcon.draw(canvas);
                // an animation is going on, so we should smoothly reschedule a bit of drawing
                if (animating) {
                    // Schedules another draw in 100 ms to advance the pulse; this is only reached
                    // while the right icon is shown.
                    mapView.postInvalidateDelayed(100);
                }
            }
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event, MapView mapView) {
        // Only press-downs are handled, and none while following the heading, matching the icons
        // being hidden then.
        if (event.getAction() == MotionEvent.ACTION_DOWN && !ValueViewUpdater.followHeadingFlag.get()) {

            if (viewIcon.getBounds().contains((int) event.getX(), (int) event.getY())) {
                Location currentLocation = GPSService.getInstance().getCurrentLocation();
                if (currentLocation != null) {
                    ValueViewUpdater.followHeadingFlag.set(true);
                    // GeoPoint takes microdegrees, so degrees are multiplied by 1E6 and truncated;
                    // for example, 51.5 becomes 51500000.
                    mapView.getController().animateTo(new GeoPoint(
                            (int) (currentLocation.getLatitude() * 1E6),
                            (int) (currentLocation.getLongitude() * 1E6)));
                }
                // Consumes the tap even when there is no fix, so the event is not passed on.
                return true;
            }
            if (locationIcon.getBounds().contains((int) event.getX(), (int) event.getY())) {
                Location currentLocation = GPSService.getInstance().getCurrentLocation();
                if (currentLocation != null) {
                    ValueViewUpdater.followLocationFlag.set(true);
                    mapView.getController().animateTo(new GeoPoint(
                            (int) (currentLocation.getLatitude() * 1E6),
                            (int) (currentLocation.getLongitude() * 1E6)));
                }
                return true;
            }
        }
        // Taps outside both icons, and all other events, go to the default overlay handling.
        return super.onTouchEvent(event, mapView);
    }
}
