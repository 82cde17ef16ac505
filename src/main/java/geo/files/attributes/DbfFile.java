package geo.files.attributes;

import geo.files.dbf.ShapeColumn;
import geo.files.geometry.ShpFile;
import geo.shape.ShapeFile;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Reader of the .dbf attribute table (dBase III). Values are the trimmed field texts, one row per
 * shape in file order. The text encoding comes from a .cpg file next to it, else windows-1250.
 */
public class DbfFile {
    /** Log switches of the reader; reading does not depend on them. */
    public static boolean includeDeletedFlag = true, includeDecimals = true, includeSize = true;

    private final File file;
    private ShapeColumn[] columns = new ShapeColumn[0];
    private String[][] values = new String[0][];

    public DbfFile(ShapeFile shapeFile, File file) {
        this.file = file;
    }

    public void read() throws IOException {
        ByteBuffer b = ShpFile.readFile(file).order(ByteOrder.LITTLE_ENDIAN);
        byte[] data = b.array();
        File cpg = new File(file.getPath().replaceFirst("\\.dbf$", ".cpg"));
        String cs = cpg.exists() ? new String(ShpFile.readFile(cpg).array(), "US-ASCII").trim() : "windows-1250";
        Charset charset = Charset.forName(cs.matches("\\d+") ? "windows-" + cs : cs);
        int rows = b.getInt(4), headerLength = b.getShort(8) & 0xffff, recordLength = b.getShort(10) & 0xffff;
        List<ShapeColumn> cols = new ArrayList<>();
        List<Integer> sizes = new ArrayList<>();
        for (int p = 32; p + 32 <= headerLength && data[p] != 0x0D; p += 32) {
            int n = 0;
            while (n < 11 && data[p + n] != 0) n++;
            cols.add(new ShapeColumn(new String(data, p, n, charset).trim()));
            sizes.add(data[p + 16] & 0xff);
        }
        columns = cols.toArray(new ShapeColumn[0]);
        values = new String[rows][columns.length];
        for (int r = 0; r < rows; r++) {
            // Each row starts with the deletion flag byte.
            int pos = headerLength + r * recordLength + 1;
            for (int c = 0; c < columns.length; c++) {
                values[r][c] = new String(data, pos, sizes.get(c), charset).trim();
                pos += sizes.get(c);
            }
        }
    }

    public ShapeColumn[] getColumns() {
        return columns;
    }

    /** values[row][column] */
    public String[][] getValues() {
        return values;
    }
}
