/*
 * Drives place search end to end under Robolectric. The map's search menu item starts the search
 * screen, typing narrows the place list, and tapping a row returns a result that the map applies
 * by moving its centre. The same start intent then opens a second search screen with fine location
 * granted, where a simulated GPS fix replaces the list with places near it. The map's own extras
 * travel through the search and come back unchanged in the result.
 */
package hu.melrevel.module.map.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.map.MapActivity;
import hu.melrevel.map.geocode.GeoResult;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLocationManager;

/** Place search over the poi.db asset from the map's menu: by name, then near an accurate GPS fix; a choice centres the map. */
@RunWith(RobolectricTestRunner.class)
public class MapSearchActivityTest {

    @Test
    public void searchByNameAndNearPosition() {
        // The place list is read from this copied database, so everything after this assertion
        // depends on the file being present.
        assertTrue("Eta's first run copies the poi.db asset", new File(RuntimeEnvironment.getApplication().getFilesDir(), "sqlite/poi.db").exists());
        // The "search" and "id" extras are checked again in the result, which shows that the
        // search hands them back.
        MapActivity map = Robolectric.buildActivity(MapActivity.class, new Intent().putExtra("search", "q").putExtra("id", "7")).setup().get();
        shadowOf(map).clickMenuItem(R.id.action_search);
        // The search screen is built from the very intent the menu click started, so it sees the
        // map's extras.
        Intent start = shadowOf(map).getNextStartedActivity();
        MapSearchActivity search = Robolectric.buildActivity(MapSearchActivity.class, start).setup().get();
        ListView list = search.findViewById(R.id.list);
        assertEquals("all places before typing", 6, list.getAdapter().getCount());
        ((EditText) search.findViewById(R.id.searchField)).setText("döll");
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        Intent result = shadowOf(search).getResultIntent();
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(search).getResultCode());
        assertEquals("centerPoi", result.getStringExtra("action"));
        assertEquals(47.5966, result.getDoubleExtra("lat", 0), 1e-6);
        assertEquals(19.3552, result.getDoubleExtra("lon", 0), 1e-6);
        assertEquals("q", result.getStringExtra("search"));
        assertEquals("the map keeps its location", "7", result.getStringExtra("id"));
        // Feeding the search result back to the map is what moves its centre; the centre is then
        // checked with a looser 1e-4 tolerance.
        shadowOf(map).receiveResult(start, shadowOf(search).getResultCode(), result);
        // The osmdroid view sits as the first child of the mapview container.
        MapView mapView = (MapView) ((ViewGroup) map.findViewById(R.id.mapview)).getChildAt(0);
        assertEquals(47.5966, mapView.getMapCenter().getLatitude(), 1e-4);
        assertEquals(19.3552, mapView.getMapCenter().getLongitude(), 1e-4);

        // The permission is granted before the second screen is created, so the location action
        // below runs with it in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapSearchActivity near = Robolectric.buildActivity(MapSearchActivity.class, start).setup().get();
        LocationManager lm = (LocationManager) near.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadowLm = shadowOf(lm);
        shadowLm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The location action is invoked directly; the fix is only accepted because the GPS
        // provider was enabled just above.
        near.onOptionsItemSelected(new RoboMenuItem(R.id.action_location));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.57);
        fix.setLongitude(19.06);
        fix.setAccuracy(10);
        shadowLm.simulateLocation(fix);
        // Runs the main-thread work posted for the fix, after which the list holds exactly two
        // places, in this order.
        shadowOf(Looper.getMainLooper()).idle();
        ListView nearList = near.findViewById(R.id.list);
        assertEquals(2, nearList.getAdapter().getCount());
        assertEquals("Budapest", ((GeoResult) nearList.getAdapter().getItem(0)).name);
        assertEquals("Szentendre", ((GeoResult) nearList.getAdapter().getItem(1)).name);
    }
}
