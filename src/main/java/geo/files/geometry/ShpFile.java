package geo.files.geometry;

import geo.files.geometry.feature.PointFeature;
import geo.files.geometry.feature.PolyLineFeature;
import geo.files.geometry.feature.PolygonFeature;
import geo.files.shp.shapes.GeometryType;
import geo.shape.ShapeFile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Reader of the .shp geometry: the header, then one feature per record in file order (null for
 * null shapes, multipoints and multipatches). Only x and y are read.
 */
public class ShpFile {
    /** Log switches of the reader; reading does not depend on them. */
    public static boolean includeParts = true, includeHoles = true, includeBounds = true;

    private final File file;
    private Header header;
    private List features = new ArrayList();

    public ShpFile(ShapeFile shapeFile, File file) {
        this.file = file;
    }

    public static ByteBuffer readFile(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        return ByteBuffer.wrap(data);
    }

    public void read() throws IOException {
        load();
    }

    public void load() throws IOException {
        ByteBuffer b = readFile(file);
        if (b.limit() < 100 || b.getInt(0) != 9994) {
            throw new IOException("Not a shapefile: " + file);
        }
        int end = Math.min(b.limit(), b.getInt(24) * 2);
        b.order(ByteOrder.LITTLE_ENDIAN);
        header = new Header(GeometryType.of(b.getInt(32)), new double[][] {
                { b.getDouble(36), b.getDouble(52) }, { b.getDouble(44), b.getDouble(60) },
                { b.getDouble(68), b.getDouble(76) }, { b.getDouble(84), b.getDouble(92) } });
        features = new ArrayList();
        for (int pos = 100; pos + 12 <= end; ) {
            int id = b.order(ByteOrder.BIG_ENDIAN).getInt(pos);
            int length = b.getInt(pos + 4) * 2;
            int c = pos + 8;
            b.order(ByteOrder.LITTLE_ENDIAN);
            GeometryType type = GeometryType.of(b.getInt(c));
            if (type == GeometryType.Point) {
                features.add(new PointFeature(id, new double[] { b.getDouble(c + 4), b.getDouble(c + 12) }));
            } else if (type == GeometryType.PolyLine || type == GeometryType.Polygon) {
                int parts = b.getInt(c + 36), points = b.getInt(c + 40);
                int[] starts = new int[parts];
                for (int i = 0; i < parts; i++) {
                    starts[i] = b.getInt(c + 44 + i * 4);
                }
                double[][] xy = new double[points][];
                for (int i = 0, p = c + 44 + parts * 4; i < points; i++, p += 16) {
                    xy[i] = new double[] { b.getDouble(p), b.getDouble(p + 8) };
                }
                features.add(type == GeometryType.Polygon ? new PolygonFeature(id, xy, starts) : new PolyLineFeature(id, xy, starts));
            } else {
                features.add(null);
            }
            pos = c + length;
        }
    }

    public Header getHeader() {
        return header;
    }

    /** One feature per record, in the order of the .dbf rows. */
    public List getFeatures() {
        return features;
    }

    public static class Header {
        private final GeometryType shapeType;
        private final double[][] boundingBox;

        Header(GeometryType shapeType, double[][] boundingBox) {
            this.shapeType = shapeType;
            this.boundingBox = boundingBox;
        }

        public GeometryType getShapeType() {
            return shapeType;
        }

        /** {{xmin, xmax}, {ymin, ymax}, {zmin, zmax}, {mmin, mmax}} */
        public double[][] getBoundingBox() {
            return boundingBox;
        }
    }
}
