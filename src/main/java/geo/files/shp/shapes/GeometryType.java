package geo.files.shp.shapes;

/**
 * Shape types of a .shp file. The Z and M variants count as their plain type, since only x and y
 * are read.
 */
public enum GeometryType {
    NullShape, Point, PolyLine, Polygon, MultiPoint, MultiPatch;

    public static GeometryType of(int code) {
        if (code == 31) {
            return MultiPatch;
        }
        switch (code % 10) {
            case 1: return Point;
            case 3: return PolyLine;
            case 5: return Polygon;
            case 8: return MultiPoint;
            default: return NullShape;
        }
    }
}
