package geo.files.geometry.feature;

import java.util.Arrays;

/**
 * A polyline record: all points {x, y}, and the same points split into its parts; id is the
 * record number.
 */
public class PolyLineFeature {
    private final int id;
    private final double[][] points;
    private final double[][][] parts;

    public PolyLineFeature(int id, double[][] points, int[] partStarts) {
        this.id = id;
        this.points = points;
        this.parts = new double[partStarts.length][][];
        for (int i = 0; i < partStarts.length; i++) {
            parts[i] = Arrays.copyOfRange(points, partStarts[i], i + 1 < partStarts.length ? partStarts[i + 1] : points.length);
        }
    }

    public int getId() {
        return id;
    }

    public double[][] getPoints() {
        return points;
    }

    public double[][][] getParts() {
        return parts;
    }

    public int getPartCount() {
        return parts.length;
    }
}
