// Stand-in for the Google maps add-on's MapView, which no registry serves: no tiles, a plain
// background (darker for satellite), its overlays drawn in order and handed touches last first.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private boolean satellite;
    private boolean traffic;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    /**
     * Ignored in this stub; the add-on shows zoom buttons on the map when this is true.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    public void displayZoomControls(boolean takeFocus) {
    }

    public void setSatellite(boolean on) {
        satellite = on;
        postInvalidate();
    }

    public boolean isSatellite() {
        return satellite;
    }

    /**
     * Only stores the flag; the add-on also draws the traffic layer.
     */
    public void setTraffic(boolean on) {
        traffic = on;
        postInvalidate();
    }

    public boolean isTraffic() {
        return traffic;
    }

    boolean fits(int latSpanE6, int lonSpanE6, int zoom) {
        int width = getWidth() > 0 ? getWidth() : 256;
        int height = getHeight() > 0 ? getHeight() : 256;
        GeoPoint c = controller.center;
        GeoPoint low = new GeoPoint(c.getLatitudeE6() - latSpanE6 / 2, c.getLongitudeE6() - lonSpanE6 / 2);
        GeoPoint high = new GeoPoint(c.getLatitudeE6() + latSpanE6 / 2, c.getLongitudeE6() + lonSpanE6 / 2);
        return Projection.worldX(high, zoom) - Projection.worldX(low, zoom) <= width
                && Projection.worldY(low, zoom) - Projection.worldY(high, zoom) <= height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(satellite ? Color.rgb(40, 70, 40) : Color.rgb(225, 230, 210));
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            // Each overlay is drawn once, with shadow false; the add-on calls draw twice, first
            // with shadow true.
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i).onTouchEvent(event, this)) {
                return true;
            }
        }
        return true;
    }
}
