/*
 * One test follows the location page to its map and back. The details screen opens the map for
 * result, the map shows the place and the units the fixture adds, and a tap on a neighbouring
 * place selects it. Pressing back returns that place's id together with the unchanged search
 * string. The details screen then switches to the returned place, and its next map intent carries
 * the new id.
 */
package hu.melrevel.eta.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.keszlethely.KeszlethelyDetailsActivity;
import hu.melrevel.overlay2.IconMarker;
import hu.melrevel.overlay2.RouteOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 2: the location page's map shows that location and its units; a tap on another location hands it back. */
@RunWith(RobolectricTestRunner.class)
public class KeszlethelyMapActivityTest {

    @Test
    public void showsOneLocationAndReturnsTheTappedOne() throws Exception {
        MapFixture fx = new MapFixture();
        // The search string "x&null" is not used by the map; it is only passed through and must
        // come back unchanged.
        Intent open = new Intent(fx.app, KeszlethelyDetailsActivity.class).putExtra("keszlethelyId", MapFixture.AREA).putExtra("search", "x&null");
        KeszlethelyDetailsActivity details = Robolectric.buildActivity(KeszlethelyDetailsActivity.class, open).setup().get();
        fx.units();
        details.onTerkepClick(null);
        // The map is started for result, so its answer is fed back later through receiveResult
        // with this same intent.
        Intent intent = shadowOf(details).getNextStartedActivityForResult().intent;
        KeszlethelyMapActivity map = Robolectric.buildActivity(KeszlethelyMapActivity.class, intent).setup().get();
        MapView view = MapFixture.mapOf(map);
        // The map is settled before its centre and overlays are read.
        MapFixture.settle(view);

        assertEquals("Alsó rakodó", map.getActionBar().getTitle());
        assertEquals(47.5, view.getMapCenter().getLatitude(), 1e-4);
        assertEquals(17.5, view.getMapCenter().getLongitude(), 1e-4);
        int markers = 0, outlines = 0;
        // Overlays are counted by type: two IconMarker overlays and one RouteOverlay.
        for (Overlay o : view.getOverlays()) {
            markers += o instanceof IconMarker ? 1 : 0;
            outlines += o instanceof RouteOverlay ? 1 : 0;
        }
        assertEquals(2, markers);
        assertEquals(1, outlines);

        // A tap just east of the shown place lands on the neighbouring place, and its bubble lists
        // name, identifier and area on separate lines.
        MapFixture.tap(view, new GeoPoint(47.5, 17.505));
        assertEquals("Név: Patak\nAzon.: Patak\nTerület: 1.2\n", ((TextView) view.findViewById(R.id.bubble_title)).getText().toString());
        map.onBackPressed();
        // Back returns result code 1 with the tapped place's id, not the id the map was opened
        // with.
        assertEquals(1, shadowOf(map).getResultCode());
        Intent result = shadowOf(map).getResultIntent();
        assertEquals((long) MapFixture.NEIGHBOUR, result.getLongExtra("keszlethelyId", 0));
        assertEquals("x&null", result.getStringExtra("search"));

        // The location page then shows the returned place, and its map opens that place.
        shadowOf(details).receiveResult(intent, 1, result);
        assertEquals("Patak", details.getActionBar().getTitle());
        details.onTerkepClick(null);
        // The map intent carries the id as a string in "id", while the details screen received it
        // as a long.
        assertEquals(String.valueOf(MapFixture.NEIGHBOUR), shadowOf(details).getNextStartedActivityForResult().intent.getStringExtra("id"));
    }
}
