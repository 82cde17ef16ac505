package org.osmdroid;

import android.content.Context;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.compass.CompassOverlay;

/**
 * Compass overlay that can tell whether a touch hit the drawn compass.
 */
public class CompassOverlayExt extends CompassOverlay {

    // CompassOverlay keeps its centre private, so a copy is kept here. 35/35 are its defaults.
    private float centerX = 35.0f;
    private float centerY = 35.0f;

    public CompassOverlayExt(Context ctx, MapView mapView) {
        super(ctx, mapView);
    }

    @Override
    public void setCompassCenter(float x, float y) {
        super.setCompassCenter(x, y);
        centerX = x;
        centerY = y;
    }

    /** True when the event lies on the compass frame, which is drawn at the centre times mScale. */
    public boolean contains(MotionEvent e) {
        float dx = e.getX() - centerX * mScale;
        float dy = e.getY() - centerY * mScale;
        float radius = Math.max(mCompassFrameCenterX, mCompassFrameCenterY);
        return dx * dx + dy * dy <= radius * radius;
    }
}
