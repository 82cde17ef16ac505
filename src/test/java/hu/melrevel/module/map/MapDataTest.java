/*
 * Checks the map's data helpers on their own, without any map screen. The map tables must hold the
 * two default layers and no stored geometries. MBTiles files are generated with chosen tile counts
 * per zoom to test how the zoom range and centre are derived. Further tests cover the great-circle
 * distance, the point-in-polygon test, and parsing a multipolygon outline with a hole.
 */
package hu.melrevel.module.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import hu.melrevel.cache.MbtilesSource;
import hu.melrevel.eta.keszlet.StockFixture;
import hu.melrevel.map.zoom.Viewport;
import hu.melrevel.module.map.database.MapTables;
import hu.melrevel.module.map.model.Layer;
import hu.melrevel.module.map.service.GeoMeasure;
import hu.melrevel.module.map.service.MapLayerRepository;
import hu.melrevel.overlay2.WktParser;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;

/** Job 5 (the map tables with their default layers, created once), MBTiles zoom range, GeoMeasure and the WKT outline. */
@RunWith(RobolectricTestRunner.class)
public class MapDataTest {

    @Test
    public void mapTablesAndDefaultLayersAreCreatedOnce() throws Exception {
        StockFixture fx = new StockFixture();
        SQLiteDatabase db = fx.db.getWritableDatabase();
        // Runs on the fixture's database; afterwards the layer table must hold exactly the two
        // default rows and the geometry tables none.
        MapTables.createTables(db);
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "mobilLayer"));
        Layer osm = MapLayerRepository.getInstance(fx.app).findLayer("1");
        assertEquals("OPENSTREETMAP", osm.type);
        assertEquals("ESZR_WMS", MapLayerRepository.getInstance(fx.app).findLayer("2").type);
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "POLYGON") + DatabaseUtils.queryNumEntries(db, "POINT"));
    }

    /** An MBTiles file with bounds and these tile counts per zoom level, from zoom counts[0] up. */
    static Viewport mbtiles(File dir, int... counts) {
        // The counts go into the file name, so each count list in one directory gets its own file.
        File file = new File(dir, "z" + Arrays.toString(counts) + ".mbtiles");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        // MBTiles bounds are min lon, min lat, max lon, max lat, so the centre is lat (45.5 +
        // 48.5) / 2 = 47.0 and lon (16.0 + 23.0) / 2 = 19.5.
        db.execSQL("INSERT INTO metadata VALUES ('bounds', '16.0,45.5,23.0,48.5')");
        // counts[z] is the tile count of zoom counts[0] + z - 1; each tile sits in its own column
        // of row 0 with one byte of data. For (3, 2, 8, 32): zoom 3 has 2 tiles, zoom 4 has 8 and
        // zoom 5 has 32.
        for (int z = 1; z < counts.length; z++) {
            for (int i = 0; i < counts[z]; i++) {
                db.execSQL("INSERT INTO tiles VALUES (?, ?, 0, x'00')", new Object[] { counts[0] + z - 1, i });
            }
        }
        db.close();
        return new MbtilesSource(file.getPath());
    }

    @Test
    public void mbtilesZoomRangeComesFromTileCounts() throws Exception {
        File dir = org.robolectric.RuntimeEnvironment.getApplication().getFilesDir();
        // 2 → 8 → 32 grows fourfold at every step, so the range is zoom 3 to 5.
        Viewport fourfold = mbtiles(dir, 3, 2, 8, 32);
        assertEquals(3, fourfold.getMinZoom());
        assertEquals(5, fourfold.getMaxZoom());
        assertEquals(47.0, fourfold.getLatitude(), 1e-9);
        assertEquals(19.5, fourfold.getLongitude(), 1e-9);
        // Zooms 3 to 6 hold 1, 1, 4 and 16 tiles; 1 → 1 is no fourfold step, so the run 1 → 4 → 16
        // starts at zoom 4.
        assertEquals("the run starts after the break", 4, mbtiles(dir, 3, 1, 1, 4, 16).getMinZoom());
        assertEquals("a run from zoom 0", 0, mbtiles(dir, 0, 1, 4, 16).getMinZoom());
        // The counts 3, 5, 7 and 9 never grow fourfold, and the minimum falls to 0.
        assertEquals("no fourfold run", 0, mbtiles(dir, 3, 3, 5, 7, 9).getMinZoom());
    }

    @Test
    public void geoMeasureDistanceAndPointInPolygon() {
        // One degree of latitude is about 111195 m on a sphere of radius 6371 km, checked to
        // within 1 m.
        assertEquals(111195, GeoMeasure.distance(new GeoPoint(47.0, 19.0), new GeoPoint(48.0, 19.0)), 1);
        List<GeoPoint> square = Arrays.asList(new GeoPoint(47.0, 19.0), new GeoPoint(47.0, 19.1), new GeoPoint(47.1, 19.1), new GeoPoint(47.1, 19.0));
        // The square spans lat 47.0–47.1 and lon 19.0–19.1; the two failing points lie just east
        // and just north of it.
        assertTrue(GeoMeasure.isPointInPolygon(47.05, 19.05, square));
        assertFalse(GeoMeasure.isPointInPolygon(47.05, 19.15, square));
        assertFalse(GeoMeasure.isPointInPolygon(47.15, 19.05, square));
    }

    @Test
    public void wktOutlineOfALocation() {
        // WKT lists longitude first; the first polygon has an outer ring and one hole, the second
        // only an outer ring.
        WktParser wkt = new WktParser("MULTIPOLYGON(((19.0 47.0,19.1 47.0,19.1 47.1,19.0 47.0),(19.02 47.01,19.03 47.01,19.03 47.02,19.02 47.01)),"
                + "((20.0 46.0,20.1 46.0,20.1 46.1,20.0 46.0)))");
        assertFalse("parsed", wkt.hasFailed());
        List<List<GeoPoint>> outlines = wkt.getItems();
        assertEquals(2, outlines.size());
        assertEquals(4, outlines.get(0).size());
        // The third pair of the first ring, 19.1 47.1, comes back as lat 47.1, lon 19.1.
        assertEquals(47.1, outlines.get(0).get(2).getLatitude(), 1e-9);
        assertEquals(19.1, outlines.get(0).get(2).getLongitude(), 1e-9);
        assertEquals(46.0, outlines.get(1).get(0).getLatitude(), 1e-9);
        // Holes are kept apart from the outer rings, so two rings are returned by getItems and one
        // by getHoles.
        assertEquals(1, wkt.getHoles().size());
        assertTrue("bad text", new WktParser("POINT(19 47)").hasFailed());
    }
}
