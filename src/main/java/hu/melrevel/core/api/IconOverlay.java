package hu.melrevel.core.api;

import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;

/** Overlay showing an icon at a position */
public interface IconOverlay extends MapOverlay {

    /** Set marker icon */
    public void setIcon(Drawable aLocation);

    /** Set marker position */
    public void setPosition(GeoPoint aPos);
}
