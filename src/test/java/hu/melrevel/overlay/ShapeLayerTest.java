/*
 * Checks shapefile layers from the raw files up to what the map shows. writeLayers puts point,
 * line and polygon fixtures into the layers folder. The reader test checks types, boxes, DBF
 * columns and parts. The drawing tests load the layers onto a 480 by 800 map at zoom 14, centred
 * on the fixtures, wait for the overlays, then tap them and read the bubble. Other tests cover the
 * overlay manager's refresh and setPoints cycle, a missing file, marker tint, and that each
 * overlay type ignores taps once zoomed out to 12.
 */
package hu.melrevel.overlay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.res.ResourcesCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import geo.files.geometry.feature.PointFeature;
import geo.files.geometry.feature.PolyLineFeature;
import geo.files.shp.shapes.GeometryType;
import geo.shape.ShapeFile;
import hu.melrevel.core.MapFactory;
import hu.melrevel.eta.R;
import hu.melrevel.map.poi.PoiStore;
import hu.melrevel.overlay2.BaseOverlay;
import hu.melrevel.overlay2.IconMarker;
import hu.melrevel.overlay2.PathOverlay;
import hu.melrevel.overlay2.PolylineOverlay;
import hu.melrevel.overlay2.RouteOverlay;
import hu.melrevel.overlay2.TapListener;
import hu.melrevel.res.Res;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Shapefile layers: the readers, then points, lines and polygons drawn at zoom 14 with the DBF attributes in the bubble. */
@RunWith(RobolectricTestRunner.class)
public class ShapeLayerTest {
    /**
     * Coordinates are {x, y}, so longitude comes first; each point feature has one part holding
     * one point.
     */
    static final double[][][][] POINTS = { { { { 19.5, 47.5 } } }, { { { 19.505, 47.505 } } } };
    /**
     * One feature whose two parts cross at 19.5, 47.5, the map centre used by the drawing tests.
     */
    static final double[][][][] LINES = { { { { 19.49, 47.49 }, { 19.51, 47.51 } }, { { 19.49, 47.51 }, { 19.51, 47.49 } } } };
    /**
     * An outer ring and an inner hole, each closed by repeating its first point, so each ring has
     * five points.
     */
    public static final double[][][][] POLYGON = { { { { 19.49, 47.49 }, { 19.49, 47.51 }, { 19.51, 47.51 }, { 19.51, 47.49 }, { 19.49, 47.49 } },
            { { 19.495, 47.495 }, { 19.505, 47.495 }, { 19.505, 47.505 }, { 19.495, 47.505 }, { 19.495, 47.495 } } } };

    static File writeLayers() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "melrevel/eta/layers");
        ShapeFixture.write(dir, "pts", 1, POINTS, new String[][] { { "Tölgy", "1.5" }, { "Bükk", "22" } });
        ShapeFixture.write(dir, "lines", 3, LINES, new String[][] { { "Út", "3" } });
        ShapeFixture.write(dir, "poly", 5, POLYGON, new String[][] { { "Erdő", "12.25" } });
        return dir;
    }

    @Test
    public void readsShpShxDbf() throws Exception {
        File dir = writeLayers();
        ShapeFile pts = new ShapeFile(dir.getPath(), "pts").open();
        assertEquals(GeometryType.Point, pts.getShapeType());
        // Index 1 of the box holds the y range, here the latitudes of the two points.
        assertArrayEquals(new double[] { 47.5, 47.505 }, pts.getBoundingBox()[1], 1e-9);
        assertEquals(2, pts.getColumns().length);
        assertEquals("AREA", pts.getAttributes().getColumns()[1].getName());
        assertArrayEquals(new String[] { "Bükk", "22" }, pts.getAttributes().getValues()[1]);
        PointFeature second = (PointFeature) pts.getGeometry().getFeatures().get(1);
        // Feature ids follow the 1-based record numbers written by the fixture.
        assertEquals(2, second.getId());
        assertArrayEquals(new double[] { 19.505, 47.505 }, second.getCoordinates(), 1e-9);

        ShapeFile lines = new ShapeFile(dir.getPath(), "lines").open();
        assertEquals(GeometryType.PolyLine, lines.getShapeType());
        PolyLineFeature line = (PolyLineFeature) lines.getGeometry().getFeatures().get(0);
        assertEquals(2, line.getPartCount());
        assertEquals(4, line.getPoints().length);
        // The second part's second point: that part runs from north-west to south-east.
        assertArrayEquals(new double[] { 19.51, 47.49 }, line.getParts()[1][1], 1e-9);

        ShapeFile poly = new ShapeFile(dir.getPath(), "poly").open();
        assertEquals(GeometryType.Polygon, poly.getShapeType());
        assertEquals("Erdő", poly.getAttributes().getValues()[0][0]);
        // The hole ring keeps all five of its points in the reader's output.
        assertEquals(5, ((PolyLineFeature) poly.getGeometry().getFeatures().get(0)).getParts()[1].length);
        // The type name is looked up from the folder path relative to external storage, plus the
        // base name.
        assertEquals("Polygon", MapFactory.getShapeTypeName("melrevel/eta/layers", "poly"));
    }

    @Test
    public void drawsAtZoom14AndShowsAttributesInBubble() throws Exception {
        writeLayers();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapView map = mapAt14(activity);

        PoiStore layers = MapFactory.createOverlay(map, activity, R.layout.bubble, "melrevel/eta/layers", Arrays.asList(
                MapFactory.createLayerConfig("pts", 0xffff0000, 0, true, 0),
                MapFactory.createLayerConfig("lines", 0xff0000ff, 0, true, 0),
                MapFactory.createLayerConfig("poly", 0, 0xff000000, true, 0)));
        // The overlays arrive asynchronously, so this waits up to 100 rounds of 50 ms for the four
        // expected: two markers, the line and the polygon.
        for (int i = 0; i < 100 && map.getOverlays().size() < 4; i++) {
            Thread.sleep(50);
        }
        int markers = 0;
        PolylineOverlay line = null;
        RouteOverlay polygon = null;
        for (Overlay o : map.getOverlays()) {
            // Apart from markers, each type appears once, so keeping the last match is enough.
            markers += o instanceof IconMarker ? 1 : 0;
            line = o instanceof PolylineOverlay ? (PolylineOverlay) o : line;
            polygon = o instanceof RouteOverlay ? (RouteOverlay) o : polygon;
        }
        assertEquals(2, markers);
        // The hole is not drawn, which leaves only the outer ring among the polygon's points.
        assertEquals("outline without the hole", 1, polygon.getPoints().size());

        // Draws once before tapping; the tap at 240, 400 is the view's centre, where the line's
        // two parts cross.
        map.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        assertTrue("tap on the line", line.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 240, 400, 0), map));
        TextView title = map.findViewById(R.id.bubble_title);
        // Each DBF column appears as "NAME: value" on its own line, in column order.
        assertEquals("NAME: Út\nAREA: 3\n", title.getText().toString());
        // The line's bubble is closed before the polygon's opens, so the title read next belongs
        // to the polygon.
        line.close();
        polygon.open(map, new GeoPoint(47.5, 19.5));
        assertTrue(polygon.getInfoView().isOpen());
        title = map.findViewById(R.id.bubble_title);
        assertEquals("NAME: Erdő\nAREA: 12.25\n", title.getText().toString());

        // After the main looper runs for a second at zoom 12, every shape overlay has been taken
        // off.
        map.getController().setZoom(12);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("nothing drawn below zoom 14", 0, map.getOverlays().size());
        layers.refresh();
    }

    static MapView mapAt14(Activity activity) {
        // Measured and laid out by hand at 480 by 800, so the map has a size and screen positions
        // without a window.
        MapView map = new MapView(activity, new DefaultResourceProxyImpl(activity));
        activity.setContentView(map);
        map.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 480, 800);
        map.getController().setZoom(14);
        map.getController().setCenter(new GeoPoint(47.5, 19.5));
        return map;
    }

    static void awaitLayers(OverlayManager layers) throws InterruptedException {
        // Polls at most 100 rounds of 50 ms until each configured source has a built layer, idling
        // the main looper each round so that work posted there runs.
        for (int i = 0; i < 100 && layers.layerMap.size() < layers.sourceMap.size(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void refreshTakesLayersOffAndSetPointsRestartsTheLoop() throws Exception {
        writeLayers();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapView map = mapAt14(activity);
        List sources = Arrays.asList(MapFactory.createLayerConfig("poly", 0, 0xff000000, true, 0));
        // The store returned here is the overlay manager, whose layer maps awaitLayers reads.
        OverlayManager layers = (OverlayManager) MapFactory.createOverlay(map, activity, R.layout.bubble, "melrevel/eta/layers", sources);
        awaitLayers(layers);
        assertEquals(1, map.getOverlays().size());
        // refresh takes the drawn layers off at once, without waiting for the looper.
        layers.refresh();
        assertEquals("refresh takes the drawn layers off", 0, map.getOverlays().size());

        // Lets main-thread work posted before the refresh finish before the sources are set again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        layers.setPoints(sources);
        awaitLayers(layers);
        map.getController().setZoom(12);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Layers built after setPoints are still removed at zoom 12, so zoom tracking applies to
        // them too.
        assertEquals("the new layers follow the zoom", 0, map.getOverlays().size());
    }

    @Test
    public void missingShapefileDrawsNothing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapView map = mapAt14(activity);
        // With no files named "missing", refresh adds no overlay and does not throw.
        new ShapeLayer(map, activity, "melrevel/eta/layers", "missing", 0, 0, R.layout.bubble, 0).refresh(map);
        assertEquals(0, map.getOverlays().size());
    }

    @Test
    public void markerTintStaysWithItsLayer() throws Exception {
        writeLayers();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Building a red-tinted layer must leave the shared marker drawable unchanged.
        new ShapeLayer(mapAt14(activity), activity, "melrevel/eta/layers", "pts", 0xffff0000, 0, R.layout.bubble, 0);
        // A layer of colour 0 takes the drawable as it comes.
        assertNull(ResourcesCompat.getDrawable(activity.getResources(), Res.Drawables.marker, null).getColorFilter());
    }

    @Test
    public void overlaysHiddenBelowZoom14TakeNoTaps() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapView map = mapAt14(activity);
        // A square ring around the map centre, shared by the path and by the polygon outline.
        List ring = Arrays.asList(new GeoPoint(47.49, 19.49), new GeoPoint(47.51, 19.49), new GeoPoint(47.51, 19.51), new GeoPoint(47.49, 19.51));
        PathOverlay path = new PathOverlay(activity);
        path.setPoints(ring);
        RouteOverlay route = new RouteOverlay(activity);
        route.setOutlines(Arrays.asList(ring));
        IconMarker marker = new IconMarker(map);
        marker.setPosition(new GeoPoint(47.5, 19.5));
        BaseOverlay[] overlays = { path, route, marker };
        for (BaseOverlay o : overlays) {
            // Each overlay gets its own bubble, so a tap at the centre has something to open.
            o.setInfoView(new TapListener(R.layout.bubble, map));
            map.getOverlays().add(o);
        }
        // At zoom 14 the centre tap hits every overlay; at 12 all are hidden and the same tap must
        // return false.
        for (int zoom : new int[] { 14, 12 }) {
            map.getController().setZoom(zoom);
            map.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
            for (BaseOverlay o : overlays) {
                assertEquals(o.getClass().getSimpleName() + " at zoom " + zoom, zoom == 14, o.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 240, 400, 0), map));
            }
        }
    }
}
