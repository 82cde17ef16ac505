package geo.files.dbf;

/**
 * One column (field descriptor) of a .dbf file.
 */
public class ShapeColumn {
    private final String name;

    public ShapeColumn(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
