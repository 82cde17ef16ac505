package geo.files.dbf;

/**
 * One column (field descriptor) of a .dbf file.
 */
public class ShapeRecord {
    private final String name;

    public ShapeRecord(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
