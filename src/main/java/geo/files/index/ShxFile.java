package geo.files.index;

import geo.files.geometry.ShpFile;
import geo.shape.ShapeFile;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reader of the .shx index: the 100-byte header, then an (offset, length) pair per record, both in
 * bytes.
 */
public class ShxFile {
    /** Log switches of the reader; reading does not depend on them. */
    public static boolean includeNames = true, includeValues = true, includeCodes = true;

    private final File file;
    private int[][] records = new int[0][];

    public ShxFile(ShapeFile shapeFile, File file) {
        this.file = file;
    }

    public void read() throws IOException {
        ByteBuffer b = ShpFile.readFile(file);
        records = new int[(b.limit() - 100) / 8][];
        for (int i = 0; i < records.length; i++) {
            records[i] = new int[] { b.getInt(100 + i * 8) * 2, b.getInt(104 + i * 8) * 2 };
        }
    }
}
