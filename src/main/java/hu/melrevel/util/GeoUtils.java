package hu.melrevel.util;

import java.util.List;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.Projection;

public class GeoUtils {

    /**
     * The visible area as {south, north, west, east} in degrees, the box layout of
     * GeoMeasure.isInsideBounds.
     */
    public static double[] getViewBounds(Projection projection) {
        BoundingBoxE6 box = projection.getBoundingBox();
        return new double[] { box.getLatSouthE6() / 1E6, box.getLatNorthE6() / 1E6, box.getLonWestE6() / 1E6, box.getLonEastE6() / 1E6 };
    }

    /**
     * True if the ring runs clockwise with longitude as x and latitude as y.
     */
    public static boolean isClockwise(List<GeoPoint> ring) {
        double sum = 0;
        for (int i = 0; i < ring.size(); i++) {
            GeoPoint a = ring.get(i), b = ring.get((i + 1) % ring.size());
            sum += (b.getLongitude() - a.getLongitude()) * (b.getLatitude() + a.getLatitude());
        }
        return sum > 0;
    }
}
