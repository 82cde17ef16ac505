/*
 * Tests the map's controls on the location map opened through MapFixture. The my-position button
 * shows a toast when there is no fix, centres on a fix, and turns following on and off with a long
 * click, which changes the button colour. A tap on the compass area toggles rotation by the
 * orientation sensor, and a long press toggles full screen. Clearing the cache deletes tiles from
 * both cache trees after the dialog is confirmed. The layer settings screen returns a reload
 * request that restarts the map on a new base, and the default zoom falls back from the intent to
 * the setting to the resource default.
 */
package hu.melrevel.eta.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import hu.melrevel.eta.R;
import hu.melrevel.map.tiles2.BoundingBoxTileSource;
import hu.melrevel.module.map.settings.LayerSettingsActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 4: my position, compass, full screen, clearing the tile caches, the layer settings, and the default zoom. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapActionsTest {

    static int buttonColor(View button) {
        // Reads one pixel of the button's background bitmap to tell its states apart by colour.
        return ((BitmapDrawable) button.getBackground()).getBitmap().getPixel(16, 16);
    }

    @Test
    public void myPositionCompassFullScreenAndCacheClearing() throws Exception {
        MapFixture fx = new MapFixture();
        SensorManager sensors = fx.app.getSystemService(SensorManager.class);
        // An orientation sensor is registered so the compass has a sensor to listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        KeszlethelyMapActivity map = fx.open("1");
        MapView view = MapFixture.mapOf(map);
        View button = map.findViewById(R.id.buttonMyPosition);

        button.performClick();
        // With no fix yet, a click only shows the "no GPS position" toast.
        assertEquals("Nincs GPS pozíció!", ShadowToast.getTextOfLatestToast());
        fx.fix(47.5005, 17.5015);
        button.performClick();
        MapFixture.settle(view);
        assertEquals(17.5015, view.getMapCenter().getLongitude(), 1e-4);
        // After centring, the toast names the place at the fix.
        assertEquals("Alsó rakodó", ShadowToast.getTextOfLatestToast());
        button.performLongClick();
        // A long click turns following on, shown by a red button; the next fix then moves the
        // centre without any click, and a second long click turns the button blue again.
        assertEquals("following: circle_red", 0xffe53935, buttonColor(button));
        fx.fix(47.501, 17.502);
        MapFixture.settle(view);
        assertEquals(17.502, view.getMapCenter().getLongitude(), 1e-4);
        button.performLongClick();
        assertEquals(0xff2196f3, buttonColor(button));

        // A short touch at (35, 35) hits the compass. An azimuth of 90 then turns the map to 270,
        // which is 360 - 90, and a second touch sets it back to 0.
        MapFixture.touch(view, 35, 35, 50, 500); // the compass
        Sensor compass = sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, new float[] { 90, 0, 0 }).build());
        assertEquals(270f, view.getMapOrientation(), 0.01);
        MapFixture.touch(view, 35, 35, 50, 500);
        assertEquals(0f, view.getMapOrientation(), 0.01);

        // Holding longer than the long-press timeout toggles full screen: the action bar is hidden
        // and FLAG_FULLSCREEN is set; a second hold shows the bar again.
        MapFixture.touch(view, 160, 250, ViewConfiguration.getLongPressTimeout() + 100, 100);
        assertFalse(map.getActionBar().isShowing());
        assertTrue((map.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        MapFixture.touch(view, 160, 250, ViewConfiguration.getLongPressTimeout() + 100, 100);
        assertTrue(map.getActionBar().isShowing());

        File tile = new File(Environment.getExternalStorageDirectory(), "melrevel/tiles/Mapnik/14/1/1.png");
        File vector = new File(Environment.getExternalStorageDirectory(), "melrevel/eta/vCache/vectorTiles/14/1/1.png");
        // Creates one file in the raster tile cache and one in the vector cache, so the test can
        // check that both trees are cleared.
        assertTrue(tile.getParentFile().mkdirs() && tile.createNewFile() && vector.getParentFile().mkdirs() && vector.createNewFile());
        shadowOf(map).clickMenuItem(R.id.action_clear_cache);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deletion runs after the dialog is confirmed, so the test idles before checking that the
        // files are gone.
        MapFixture.idle();
        assertFalse(tile.exists() || vector.exists());
    }

    @Test
    public void layerButtonOpensLayerSettingsAndABaseMapChangeReloadsTheMap() throws Exception {
        MapFixture fx = new MapFixture();
        KeszlethelyMapActivity map = fx.open("1");
        map.onLayerClick(null);
        Intent settings = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(LayerSettingsActivity.class.getName(), settings.getComponent().getClassName());
        LayerSettingsActivity layers = Robolectric.buildActivity(LayerSettingsActivity.class, settings).setup().get();
        // The base map key changes while the layer settings screen is open, and the result must
        // then ask for a base map reload.
        PreferenceManager.getDefaultSharedPreferences(fx.app).edit().putString("baseMapKey", "2").commit();
        MapFixture.idle();
        layers.onBackPressed();
        Intent result = shadowOf(layers).getResultIntent();
        assertEquals(1, shadowOf(layers).getResultCode());
        assertEquals("reloadMap", result.getStringExtra("action"));
        assertTrue(result.getBooleanExtra("reloadBaseMap", false));
        assertEquals(MapFixture.AREA.toString(), result.getStringExtra("id"));

        shadowOf(map).receiveResult(settings, 1, result);
        // On that result the map finishes and starts itself again, carrying the current zoom of
        // 15.
        assertTrue("restarted on the new base map", map.isFinishing());
        Intent restart = shadowOf(map).getNextStartedActivity();
        assertEquals(15, restart.getIntExtra("actualZoomLevel", 0));
        ActivityController<KeszlethelyMapActivity> reloaded = Robolectric.buildActivity(KeszlethelyMapActivity.class, restart).setup();
        // Base "2" reloads with a BoundingBoxTileSource at the zoom passed on.
        assertTrue(MapFixture.mapOf(reloaded.get()).getTileProvider().getTileSource() instanceof BoundingBoxTileSource);
        assertEquals(15, MapFixture.mapOf(reloaded.get()).getZoomLevel());
        reloaded.pause().stop().destroy();
        // Destroying the reloaded map stores its centre latitude in the preferences as a string.
        assertEquals(47.5, Double.parseDouble(PreferenceManager.getDefaultSharedPreferences(fx.app).getString("centerLat", null)), 1e-4);
    }

    @Test
    public void defaultZoomFallsBackFromIntentToSettingToResourceToMax() throws Exception {
        MapFixture fx = new MapFixture();
        // Zoom 9 from the intent is in range and is used; 20 is out of range, so the setting 12 is
        // used; setting 3 is out of range and "x" is not a number, so both fall back to the
        // resource default of 15.
        PreferenceManager.getDefaultSharedPreferences(fx.app).edit().putString("defaultZoomKey", "12").commit();
        assertEquals("intent zoom in range", 9, MapFixture.mapOf(fx.open("1", 9)).getZoomLevel());
        assertEquals("setting", 12, MapFixture.mapOf(fx.open("1", 20)).getZoomLevel());
        PreferenceManager.getDefaultSharedPreferences(fx.app).edit().putString("defaultZoomKey", "3").commit();
        assertEquals("setting out of range: the resource default", 15, MapFixture.mapOf(fx.open("1")).getZoomLevel());
        PreferenceManager.getDefaultSharedPreferences(fx.app).edit().putString("defaultZoomKey", "x").commit();
        assertEquals("setting not a number", 15, MapFixture.mapOf(fx.open("1")).getZoomLevel());
        // The resource default out of range gives the maximum: BaseMapTest's MBTiles base of zoom 10-11 opens at 11.
    }
}
