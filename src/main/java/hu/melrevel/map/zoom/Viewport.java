package hu.melrevel.map.zoom;

/**
 * Read access to map position and zoom, plus a close.
 */
public interface Viewport {

    public int getMinZoom();

    public int getMaxZoom();

    public double getLatitude();

    public double getLongitude();

    public void close();
}
