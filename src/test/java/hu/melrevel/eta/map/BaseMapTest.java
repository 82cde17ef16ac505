/*
 * Opens the map with each kind of base layer and reads real pixels back from loaded tiles:
 * OpenStreetMap offline, WMS against a local WmsServer, an MBTiles file and a mapsforge map file
 * that the test builds. Native graphics mode gives bitmaps real pixel data, which pixel() samples
 * at the tile centre. png() makes a solid-colour tile for the MBTiles table. writeMapFile writes a
 * minimal mapsforge binary file with one forest way, using signed() for its variable-length
 * coordinate deltas.
 */
package hu.melrevel.eta.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;

import hu.melrevel.module.map.MapSourceType;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.util.MercatorProjection;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.WmsServer;

/** Job 3: the base map by the baseMapKey layer: OpenStreetMap offline, WMS, MBTiles and mapsforge, each with a tile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BaseMapTest {

    static int pixel(BitmapDrawable tile) {
        // Every tile checked here is one solid fill, so the centre pixel of a 256-pixel tile is
        // enough.
        return tile.getBitmap().getPixel(128, 128);
    }

    @Test
    public void openStreetMapOpensWithOnlineTilesOff() throws Exception {
        // Layer "1" gives the Mapnik source with the data connection off and a maximum zoom of 18.
        MapView view = MapFixture.mapOf(new MapFixture().open("1"));
        assertEquals(TileSourceFactory.MAPNIK, view.getTileProvider().getTileSource());
        assertFalse(view.useDataConnection());
        assertEquals(18, view.getMaxZoomLevel());
    }

    @Test
    public void wmsBaseAsksTheServerForEachTile() throws Exception {
        MapFixture fx = new MapFixture();
        WmsServer wms = WmsServer.start(0);
        // The WMS base needs a host and port and onlineMapKey set to true.
        PreferenceManager.getDefaultSharedPreferences(fx.app).edit().putString("wmsHost", "127.0.0.1")
                .putString("wmsPort", Integer.toString(wms.getPort())).putBoolean("onlineMapKey", true).commit();
        try {
            MapView view = MapFixture.mapOf(fx.open("2"));
            // The zoom 15 tile over 47.5, 17.5 must carry the colour the server paints.
            assertEquals(WmsServer.COLOR, pixel((BitmapDrawable) MapFixture.tile(view, 15, 47.5, 17.5)));
            assertTrue("cached where clear-cache deletes", new File(Environment.getExternalStorageDirectory(), "melrevel/tiles/onlinewms/15").isDirectory());
            // The query asks for a 256 by 256 GetMap image whose bbox is in longitude,latitude
            // order and wraps the point 17.5, 47.5.
            assertTrue(wms.lastQuery(), wms.lastQuery().matches(".*request=GetMap&layers=teri_ett.*&WIDTH=256&HEIGHT=256&bbox=17\\.49\\d*,47\\.49\\d*,17\\.50\\d*,47\\.50\\d*"));
        } finally {
            wms.stop();
        }
    }

    @Test
    public void mbtilesBaseTakesZoomRangeFromItsTiles() throws Exception {
        MapFixture fx = new MapFixture();
        File file = new File(fx.app.getFilesDir(), "test.mbtiles");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The minimal MBTiles schema: a metadata table of name-value pairs and a tiles table keyed
        // by zoom, column and row.
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        db.execSQL("INSERT INTO metadata VALUES ('bounds', '17.2,47.3,17.8,47.7')");
        for (int z = 10; z <= 11; z++) {
            int x = MercatorProjection.longitudeToTileX(17.5, (byte) z), y = MercatorProjection.latitudeToTileY(47.5, (byte) z);
            // Writes (z - 9) squared tiles: one at zoom 10 and a 2 by 2 block at zoom 11, stepping
            // x by i % 2 and y by i / 2. Rows are flipped with (1 << z) - 1 - y because MBTiles
            // counts rows from the south. The colour grows with zoom: 11 * 0x101010 is 0xb0b0b0.
            for (int i = 0; i < (z - 9) * (z - 9); i++) {
                db.execSQL("INSERT INTO tiles VALUES (?, ?, ?, ?)", new Object[] { z, x + i % 2, (1 << z) - 1 - (y + i / 2), png(0xff000000 | z * 0x101010) });
            }
        }
        db.close();
        MapView view = MapFixture.mapOf(fx.open(fx.layer(MapSourceType.BASE_MBTILES, file.getPath(), null)));
        // The zoom range comes from the zoom levels present in the tiles, 10 to 11, so the default
        // zoom of 15 is clamped to 11.
        assertEquals(10, view.getMinZoomLevel());
        assertEquals(11, view.getMaxZoomLevel());
        assertEquals("the default zoom 15 lies above the range", 11, view.getZoomLevel());
        assertEquals(0xff000000 | 11 * 0x101010, pixel((BitmapDrawable) MapFixture.tile(view, 11, 47.5, 17.5)));
        assertTrue("background asset extracted", new File(fx.app.getFilesDir(), "layers/orszag.mbtiles").length() > 0);
    }

    @Test
    public void mapsforgeBaseRendersTheMapFileWithTheTheme() throws Exception {
        MapFixture fx = new MapFixture();
        // The file sits under the layers folder on external storage, and the layer below names it
        // only by file name, together with the MELREVEL theme.
        File file = new File(Environment.getExternalStorageDirectory(), "melrevel/eta/layers/erdo.n4g");
        file.getParentFile().mkdirs();
        writeMapFile(file, 47.5, 17.5);
        // A default zoom of 14 matches the one base zoom written into the file.
        PreferenceManager.getDefaultSharedPreferences(fx.app).edit().putString("defaultZoomKey", "14").commit();
        MapView view = MapFixture.mapOf(fx.open(fx.layer(MapSourceType.MAPSFORGE, "erdo.n4g", "MELREVEL")));
        assertColor("forest fill of renderthemes/melrevel.xml", 0xff2e7d32, pixel((BitmapDrawable) MapFixture.tile(view, 14, 47.5, 17.5)));
    }

    /** Equal but for the few bits mapsforge's RGB_565 tiles drop. */
    static void assertColor(String what, int expected, int actual) {
        // Compares each of the four 8-bit channels, from blue up to alpha, within 8. RGB_565 keeps
        // 5 or 6 bits of a channel, so a channel can be up to 7 below the ARGB value.
        for (int shift = 0; shift < 32; shift += 8) {
            assertEquals(what + " " + Integer.toHexString(actual), expected >> shift & 0xff, actual >> shift & 0xff, 8);
        }
    }

    static byte[] png(int color) {
        // A 256 by 256 ARGB_8888 bitmap filled with one colour and stored as PNG, to serve as an
        // MBTiles tile blob.
        Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        tile.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        tile.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A mapsforge map file (format 3) of one zoom-14 tile around lat/lon holding one closed way, landuse=forest, over the whole tile. */
    static void writeMapFile(File file, double lat, double lon) throws Exception {
        byte z = 14;
        // The tile edges come from tile numbers: north from y, south from y + 1, west from x and
        // east from x + 1.
        long x = MercatorProjection.longitudeToTileX(lon, z), y = MercatorProjection.latitudeToTileY(lat, z);
        double north = MercatorProjection.tileYToLatitude(y, z), west = MercatorProjection.tileXToLongitude(x, z);
        double south = MercatorProjection.tileYToLatitude(y + 1, z), east = MercatorProjection.tileXToLongitude(x + 1, z);
        ByteArrayOutputStream way = new ByteArrayOutputStream();
        way.write(new byte[] { (byte) 0xff, (byte) 0xff, 0x51, 0, 0, 1, 5 }); // all sub-tiles, layer 0 with 1 tag, tag 0, no features, 1 block, 5 nodes
        // Tile height and width in microdegrees; at zoom 14 the width is 360 / 16384 degrees,
        // giving w = 21972.
        int h = (int) ((north - south) * 1e6), w = (int) ((east - west) * 1e6);
        // Delta pairs are latitude then longitude: (0,0), (-h,0), (0,w), (h,0), (0,-w) walk the
        // four tile edges and end back at the first node, closing the ring with five nodes.
        for (int d : new int[] { 0, 0, -h, 0, 0, w, h, 0, 0, -w }) {
            signed(way, d);
        }
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        for (int zoom = 6; zoom <= 22; zoom++) {
            block.write(new byte[] { 0, (byte) (zoom == 6 ? 1 : 0) }); // POIs and ways first shown at each zoom
        }
        // The offset and the size each fit in one variable-length byte only while they stay below
        // 128; this way takes only a few dozen bytes.
        block.write(new byte[] { 0, (byte) way.size() }); // first way offset, way size
        way.writeTo(block);
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(header);
        out.writeInt(3);
        out.writeLong(0); // file size, set below
        out.writeLong(1500000000000L);
        // The bounding box is written in microdegrees as south, west, north, east, pulled in by
        // 1e-4 degrees on each side so it lies inside the one tile.
        for (double d : new double[] { south + 1e-4, west + 1e-4, north - 1e-4, east - 1e-4 }) {
            out.writeInt((int) (d * 1e6));
        }
        // A tile size of 256, then the projection name as a length byte (8) followed by
        // "Mercator".
        out.writeShort(256);
        out.writeByte(8);
        out.write("Mercator".getBytes(StandardCharsets.US_ASCII));
        out.writeByte(0); // no optional fields
        out.writeShort(0); // POI tags
        // One way tag, written as a length byte (14) followed by "landuse=forest".
        out.writeShort(1);
        out.writeByte(14);
        out.write("landuse=forest".getBytes(StandardCharsets.US_ASCII));
        out.writeByte(1); // one zoom interval: base 14, zooms 6-22
        out.write(new byte[] { z, 6, 22 });
        // The sub-file starts right after the header: 20 bytes of magic text, the 4-byte header
        // length, the header so far, and the 16 bytes of the two longs still to be written.
        long start = 24 + header.size() + 16;
        out.writeLong(start);
        // The sub-file holds the 5-byte tile index entry followed by the block.
        out.writeLong(5 + block.size());
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(0);
            raf.write("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
            raf.writeInt(header.size());
            raf.write(header.toByteArray());
            // The single index entry gives offset 5 from the sub-file start, which is where the
            // block begins.
            raf.write(new byte[] { 0, 0, 0, 0, 5 }); // tile index: the one block right after it
            raf.write(block.toByteArray());
            // Offset 28 is 20 bytes of magic text, plus the 4-byte header length, plus the 4-byte
            // version; the file-size placeholder sits there and is overwritten with the real
            // length.
            raf.seek(28);
            raf.writeLong(raf.length());
        }
    }

    /** A signed variable-byte number: 7 bits a byte, the last byte holding 6 bits and the sign. */
    static void signed(ByteArrayOutputStream out, int value) {
        // Writes 7 low bits per byte with the 0x80 continuation flag while more than 6 bits
        // remain; the last byte holds up to 6 bits, with 0x40 as the sign. For example, -300 gives
        // 0x80 | 44 = 0xac, then 2 | 0x40 = 0x42.
        int v = Math.abs(value);
        for (; v > 0x3f; v >>>= 7) {
            out.write(0x80 | (v & 0x7f));
        }
        out.write(v | (value < 0 ? 0x40 : 0));
    }
}
