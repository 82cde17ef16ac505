package hu.melrevel.eta.map;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import hu.melrevel.eta.R;
import hu.melrevel.eta.keszlet.StockFixture;
import hu.melrevel.eta.model.EnclosingUnit;
import hu.melrevel.eta.model.ForestArea;
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.module.map.MapSourceType;
import hu.melrevel.module.map.model.Layer;
import hu.melrevel.module.map.service.MapLayerRepository;

import java.time.Duration;

import org.mapsforge.core.util.MercatorProjection;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/** The stock fixture plus a location with an outline (WKT) and its neighbour; offline maps, storage mounted. */
public class MapFixture extends StockFixture {
    public static final Long AREA = 702L;
    public static final Long NEIGHBOUR = 703L;
    public static final String OUTLINE = "MULTIPOLYGON(((17.497 47.498,17.503 47.498,17.503 47.502,17.497 47.502,17.497 47.498)))";

    public MapFixture() throws Exception {
        db.insertLocation(new ForestArea(AREA, "AR-02", 4.5, "K", 17.497, 17.503, 47.498, 47.502, 17.5, 47.5, OUTLINE,
                "Alsó rakodó", ORG, "14C", 1, null));
        db.insertLocation(new ForestArea(NEIGHBOUR, "AR-03", 1.2, "K", 17.504, 17.506, 47.499, 47.501, 17.505, 47.5,
                "MULTIPOLYGON(((17.504 47.499,17.506 47.499,17.506 47.501,17.504 47.501,17.504 47.499)))", "Patak", ORG, "14D", 1, null));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("onlineMapKey", false).commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** A stack and a group unit in AREA (the location page drops units without stock, so they come after it). */
    public void units() {
        db.insertEnclosingUnit(new EnclosingUnit(null, AREA, ProcessingMode.SARANG.toString(), "AR-02/01", 17.501, 47.501, 1, null, 1));
        db.insertEnclosingUnit(new EnclosingUnit(null, AREA, ProcessingMode.CSOPORTOS.toString(), "AR-02/02", 17.499, 47.499, 1, null, 1));
    }

    /** A GPS fix through Robolectric's LocationManager. */
    public void fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        idle();
    }

    /** Opens the location page's map of AREA on the base map layer of that id. */
    public KeszlethelyMapActivity open(String baseMapKey) {
        return open(baseMapKey, -1);
    }

    public KeszlethelyMapActivity open(String baseMapKey, int actualZoomLevel) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("baseMapKey", baseMapKey).commit();
        Intent intent = new Intent(app, KeszlethelyMapActivity.class).putExtra("id", AREA.toString()).putExtra("search", "x&null")
                .putExtra("actualZoomLevel", actualZoomLevel);
        return Robolectric.buildActivity(KeszlethelyMapActivity.class, intent).setup().get();
    }

    /** Stores a layer as the add-layer screen does and returns its id. */
    public String layer(MapSourceType type, String file, String style) {
        Layer layer = new Layer();
        layer.title = type.getDisplayName();
        layer.type = type.toString();
        layer.fileName = file;
        layer.style = style;
        MapLayerRepository.getInstance(app).addLayer(layer);
        return Long.toString(DatabaseUtils.longForQuery(db.getReadableDatabase(), "SELECT max(ID) FROM mobilLayer", null));
    }

    /** The MapView BaseMapActivity put into the mapview layout. */
    public static MapView mapOf(Activity activity) {
        return (MapView) ((ViewGroup) activity.findViewById(R.id.mapview)).getChildAt(0);
    }

    /** A finger down and up on the map at the point, then the double-tap timeout. */
    public static void tap(MapView map, GeoPoint at) {
        Point p = map.getProjection().toPixels(at, null);
        touch(map, p.x, p.y, 50, ViewConfiguration.getDoubleTapTimeout() + 100);
    }

    /** A finger held down for holdMillis at x, y of the map, then lifted, then waitMillis. */
    public static void touch(MapView map, float x, float y, long holdMillis, long waitMillis) {
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMillis, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waitMillis));
    }

    /** Lets animations end, then draws the map once (as the screen would), so the overlays know where they are. */
    public static Bitmap settle(MapView map) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        map.computeScroll();
        Bitmap screen = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.translate(-map.getScrollX(), -map.getScrollY());
        map.draw(canvas);
        return screen;
    }

    /** The tile as the map's provider loads it (on its own threads), or null after 10 s. */
    public static Drawable tile(MapView map, int zoom, double lat, double lon) throws InterruptedException {
        MapTile tile = new MapTile(zoom, MercatorProjection.longitudeToTileX(lon, (byte) zoom), MercatorProjection.latitudeToTileY(lat, (byte) zoom));
        Drawable d = null;
        for (int i = 0; i < 100 && (d = map.getTileProvider().getMapTile(tile)) == null; i++) {
            Thread.sleep(100);
            idle();
        }
        return d;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
