/*
 * Groups the three files of one shapefile set, the .shx index, the .dbf attributes and the .shp
 * geometry, found in one directory under a shared base name. The constructor only creates the
 * three readers, passing itself as their owner. open() then reads them in index, attribute and
 * geometry order and returns this for chaining. The type, bounding box and column getters delegate
 * to the geometry header and the attribute reader, whose read() calls happen only in open().
 */
package geo.shape;

import geo.files.attributes.DbfFile;
import geo.files.dbf.ShapeColumn;
import geo.files.geometry.ShpFile;
import geo.files.shp.shapes.GeometryType;
import geo.files.index.ShxFile;

import java.io.File;
import java.io.IOException;

public class ShapeFile {
    private ShxFile index;
    private DbfFile attributes;
    private ShpFile geometry;

    /**
     * Example: dir "/data" and base "roads" give /data/roads.shx, /data/roads.dbf and
     * /data/roads.shp.
     */
    public ShapeFile(String dir, String base) throws IOException {
        File parent  = new File(dir);
        this.index = new ShxFile(this, new File(parent, base+".shx"));
        this.attributes = new DbfFile(this, new File(parent, base+".dbf"));
        this.geometry = new ShpFile(this, new File(parent, base+".shp"));
    }

    public ShapeFile open() throws Exception {
        index.read();
        attributes.read();
        geometry.read();
        return this;
    }

    public ShxFile getIndex() {
        return index;
    }

    public DbfFile getAttributes() {
        return attributes;
    }

    public ShpFile getGeometry() {
        return geometry;
    }

    public GeometryType getShapeType() {
        return geometry.getHeader().getShapeType();
    }

    public double[][] getBoundingBox() {
        return geometry.getHeader().getBoundingBox();
    }

    public ShapeColumn[] getColumns() {
        return attributes.getColumns();
    }
}
