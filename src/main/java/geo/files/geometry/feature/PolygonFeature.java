package geo.files.geometry.feature;

/**
 * A polygon record; its parts are rings, outer rings clockwise and holes counter-clockwise.
 */
public class PolygonFeature extends PolyLineFeature {
    public PolygonFeature(int id, double[][] points, int[] partStarts) {
        super(id, points, partStarts);
    }
}
