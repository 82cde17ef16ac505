/*
 * Drives the map opened from the main menu with simulated GPS fixes and checks what it draws,
 * shows and returns. A fixture with two neighbouring locations and their units is set up, and
 * MainActivity's map menu item starts MapActivity for a result. Each fix is followed by a settle,
 * which draws one frame so the projection and the pixels can be read. The test checks the centre
 * and the title after each fix, the outline overlay, two unit icons and the tap bubble, and
 * finally the result intent on back.
 */
package hu.melrevel.eta.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.widget.TextView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.main.MainActivity;
import hu.melrevel.eta.model.EnclosingUnit;
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.overlay2.RouteOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 1: the map of the main menu follows the fix and shows the location under it with its units. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapActivityTest {

    @Test
    public void followsFixAndShowsLocationWithUnits() throws Exception {
        MapFixture fx = new MapFixture();
        fx.units();
        // A unit of a mode without its own icon keeps the marker's default one, so taps still hit-test it.
        fx.db.insertEnclosingUnit(new EnclosingUnit(null, MapFixture.AREA, ProcessingMode.EGYEDI.toString(), "AR-02/03", 17.5025, 47.4985, 1, null, 1));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_map);
        // Built from the intent MainActivity started for a result, so the result MapActivity sets
        // on back can be read from its shadow.
        MapActivity map = Robolectric.buildActivity(MapActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        MapView view = MapFixture.mapOf(map);

        // The fix 47.5005, 17.5005 lies inside AREA's box (lat 47.498–47.502, lon 17.497–17.503),
        // so the centre should move there and AREA's name should become the title.
        fx.fix(47.5005, 17.5005);
        Bitmap screen = MapFixture.settle(view);
        assertEquals(47.5005, view.getMapCenter().getLatitude(), 1e-4);
        assertEquals(17.5005, view.getMapCenter().getLongitude(), 1e-4);
        assertEquals("Alsó rakodó", map.getActionBar().getTitle());
        RouteOverlay outline = null;
        for (Overlay o : view.getOverlays()) {
            // Keeps the last RouteOverlay in the list; with none, outline stays null and the next
            // assertion throws a NullPointerException.
            outline = o instanceof RouteOverlay ? (RouteOverlay) o : outline;
        }
        // OUTLINE's single ring lists five coordinates, its first corner repeated at the end, so
        // the first point list holds five entries.
        assertEquals(5, ((java.util.List<?>) outline.getPoints().get(0)).size());
        // Units store longitude first, so these are AR-02/01 (SARANG) at lat 47.501, lon 17.501
        // and AR-02/02 (CSOPORTOS) at 47.499, 17.499; the pixel under each is checked against that
        // mode's icon.
        Point stack = view.getProjection().toPixels(new GeoPoint(47.501, 17.501), null);
        Point group = view.getProjection().toPixels(new GeoPoint(47.499, 17.499), null);
        assertEquals("map_sarang icon", 0xffff9800, screen.getPixel(stack.x, stack.y));
        assertEquals("map_maglya icon", 0xff9c27b0, screen.getPixel(group.x, group.y));

        // Tapping the SARANG unit's own position should open the bubble with its identifier and
        // coordinates.
        MapFixture.tap(view, new GeoPoint(47.501, 17.501));
        assertEquals("Azonosító: AR-02/01\nKoordináta: 47.501; 17.501", ((TextView) view.findViewById(R.id.bubble_title)).getText().toString());

        // Lat 47.5, lon 17.505 falls outside AREA's box but inside NEIGHBOUR's (lon 17.504–17.506,
        // lat 47.499–47.501), so the title should switch to the neighbour's name.
        fx.fix(47.5, 17.505);
        MapFixture.settle(view);
        assertEquals("the next location under the fix", "Patak", map.getActionBar().getTitle());
        map.onBackPressed();
        Intent result = shadowOf(map).getResultIntent();
        assertEquals(0L, result.getLongExtra("keszlethelyId", -1));
    }
}
