package geo.files.geometry.feature;

/**
 * A point record: coordinates {x, y}; id is the record number.
 */
public class PointFeature {
    private final int id;
    private final double[] coordinates;

    public PointFeature(int id, double[] coordinates) {
        this.id = id;
        this.coordinates = coordinates;
    }

    public int getId() {
        return id;
    }

    public double[] getCoordinates() {
        return coordinates;
    }
}
