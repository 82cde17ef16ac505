/*
 * Builds the three files of a shapefile layer in memory and writes them under dir: the main
 * records, their index, and a dBASE table with two columns. Each feature becomes one record, its
 * .shx entry is computed from the record bytes written so far, and a bounding box grows over all
 * points to fill both headers. Multi-byte values follow the format's mix of big-endian sizes and
 * little-endian contents.
 */
package hu.melrevel.overlay;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Writes a small shapefile (.shp, .shx, .dbf with a text NAME and a number AREA field). */
public class ShapeFixture {

    /** shapes[feature][part][point] = {x, y}; type 1 point, 3 polyline, 5 polygon. */
    public static void write(File dir, String name, int type, double[][][][] shapes, String[][] rows) throws IOException {
        ByteArrayOutputStream recs = new ByteArrayOutputStream(), idx = new ByteArrayOutputStream();
        // Starts inverted so the first point sets every edge; with no points at all, the headers
        // carry this inverted box.
        double[] box = { 180, 90, -180, -90 };
        for (int i = 0; i < shapes.length; i++) {
            int n = 0;
            for (double[][] part : shapes[i]) n += part.length;
            // A point record is 4 bytes of type plus 16 of x and y; otherwise 44 bytes hold the
            // type, a 32-byte box and the part and point counts, then 4 per part start and 16 per
            // point, so the two-part, four-point line takes 44 + 8 + 64 = 116.
            ByteBuffer c = ByteBuffer.allocate(type == 1 ? 20 : 44 + 4 * shapes[i].length + 16 * n).order(ByteOrder.LITTLE_ENDIAN);
            c.putInt(type);
            if (type != 1) {
                // Jumps past the type and the record's box slot, which stays zero.
                c.position(36);
                c.putInt(shapes[i].length).putInt(n);
                // Part starts are running point counts: 0, then 2 for the line fixture.
                for (int p = 0, start = 0; p < shapes[i].length; start += shapes[i][p++].length) c.putInt(start);
            }
            for (double[][] part : shapes[i]) {
                for (double[] pt : part) {
                    c.putDouble(pt[0]).putDouble(pt[1]);
                    box = new double[] { Math.min(box[0], pt[0]), Math.min(box[1], pt[1]), Math.max(box[2], pt[0]), Math.max(box[3], pt[1]) };
                }
            }
            // The index stores offset and length in 16-bit words, big-endian; the offset counts
            // the 100-byte file header, so the second point record sits at (100 + 28) / 2 = 64.
            idx.write(ByteBuffer.allocate(8).putInt((100 + recs.size()) / 2).putInt(c.capacity() / 2).array());
            // Record numbers start at 1, and the length leaves out this 8-byte record header.
            recs.write(ByteBuffer.allocate(8).putInt(i + 1).putInt(c.capacity() / 2).array());
            recs.write(c.array());
        }
        save(new File(dir, name + ".shp"), header(type, recs.size(), box), recs.toByteArray());
        save(new File(dir, name + ".shx"), header(type, idx.size(), box), idx.toByteArray());
        // 97 header bytes (32, plus two 32-byte field descriptors, plus the terminator), 29 bytes
        // per row (deletion flag, 20 for NAME, 8 for AREA) and one end-of-file byte.
        ByteBuffer d = ByteBuffer.allocate(97 + rows.length * 29 + 1).order(ByteOrder.LITTLE_ENDIAN);
        d.put(0, (byte) 3).putInt(4, rows.length).putShort(8, (short) 97).putShort(10, (short) 29);
        field(d, 32, "NAME", 'C', 20);
        field(d, 64, "AREA", 'N', 8);
        d.put(96, (byte) 0x0D);
        for (int r = 0; r < rows.length; r++) {
            d.position(97 + r * 29);
            // String.format pads but never cuts, so names must fit in 20 characters and areas in
            // 8; windows-1250 keeps each Hungarian letter at one byte.
            d.put((byte) ' ').put(String.format("%-20s%8s", rows[r][0], rows[r][1]).getBytes("windows-1250"));
        }
        d.put(d.capacity() - 1, (byte) 0x1A);
        save(new File(dir, name + ".dbf"), d.array(), new byte[0]);
    }

    private static byte[] header(int type, int contentLength, double[] box) {
        ByteBuffer h = ByteBuffer.allocate(100).putInt(9994);
        // The file code and the length in words are big-endian; the buffer switches to
        // little-endian before the version and the type.
        h.putInt(24, (100 + contentLength) / 2).order(ByteOrder.LITTLE_ENDIAN).putInt(28, 1000).putInt(32, type);
        h.putDouble(36, box[0]).putDouble(44, box[1]).putDouble(52, box[2]).putDouble(60, box[3]);
        return h.array();
    }

    private static void field(ByteBuffer d, int pos, String name, char type, int length) {
        d.position(pos);
        // Name bytes start at the descriptor, the type goes at offset 11 and the length at 16, so
        // a name must stay within 10 bytes.
        d.put(name.getBytes()).put(pos + 11, (byte) type).put(pos + 16, (byte) length);
    }

    private static void save(File file, byte[] head, byte[] body) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(head);
            out.write(body);
        }
    }
}
