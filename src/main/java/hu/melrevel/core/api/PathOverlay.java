/*
 * Adds stroke width and colour, a point list that is set and read back, and opening at a location
 * on a MapView.
 */
package hu.melrevel.core.api;

import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/** Path overlay interface */
public interface PathOverlay extends MapOverlay {

    public void setWidth(float aWidth);

    public void setColor(int aColor);

    public List getPath();

    public void setPoints(List gpList);

    public void open(MapView mapView, GeoPoint aLocation);
}
