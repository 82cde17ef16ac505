package hu.melrevel.map.zoom;

/**
 * Read access to map position and zoom, plus a refresh.
 */
public interface Viewport {

    public int getZoomLevel();

    public int getMaxZoom();

    public double getLatitude();

    public double getLongitude();

    public void refresh();
}
