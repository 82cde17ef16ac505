/*
 * Fills a fixture database with a grouped pile (two diameters) and a stacked-wood unit, then opens
 * the stock screen in three scopes: location, unit and organisation. Within the location scope, it
 * checks one group per stock line and one child per diameter, and that the details icon is shown
 * only on the pile row. The details icon opens the pile's stock rows, and clicking a child opens
 * the unit page. The rows page is then built from the intent the icon started.
 */
package hu.melrevel.eta.keszlet;

import static hu.melrevel.eta.keszlet.StockFixture.started;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.befoglaloegys.BefoglaloEgysDetailsActivity;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.eta.util.ProductionOperation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 3: stock of a location, a unit and an organisation; the details icon opens a pile's stock rows. */
@RunWith(RobolectricTestRunner.class)
public class KeszletActivityTest {

    @Test
    public void threeScopesAndPileDetails() throws Exception {
        StockFixture fx = new StockFixture();
        Long pile = fx.unit(ProcessingMode.CSOPORTOS, "FR-01/01");
        StockMovement receipt = fx.movement(pile, ProductionOperation.TERMELESBEVETELEZES, "KTT", "RONK", 1.3, 6);
        fx.item(receipt, 30, 4, 0.848);
        fx.item(receipt, 40, 2, 0.502);
        fx.stock(pile);
        Long stack = fx.unit(ProcessingMode.SARANG, "FR-01/02");
        fx.movement(stack, ProductionOperation.TERMELESBEVETELEZES, "BK", "TUZIFA", 1.8, 0);
        fx.stock(stack);

        // A unit id of 0 opens the location scope, whose title is the location name.
        Intent byLocation = fx.intent(KeszletActivity.class, 0L);
        KeszletActivity location = Robolectric.buildActivity(KeszletActivity.class, byLocation).setup().get();
        assertEquals("Felső rakodó", location.getActionBar().getTitle());
        ExpandableListView list = location.findViewById(R.id.keszletList);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        // The group order is not fixed, so the pile's group is found by its RONK text.
        int pileGroup = adapter.getGroup(0).toString().contains("RONK") ? 0 : 1;
        assertEquals("one row per diameter", 2, adapter.getChildrenCount(pileGroup));
        View row = adapter.getChildView(pileGroup, 0, false, null, new FrameLayout(location));
        assertEquals("FR-01/01 - Csoportos", ((TextView) row.findViewById(R.id.line1)).getText().toString());
        View details = row.findViewById(R.id.details);
        assertEquals(View.VISIBLE, details.getVisibility());
        details.performClick();
        Intent opened = started(location);
        assertEquals(KeszletDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(pile, (Long) opened.getLongExtra("befoglaloEgysegId", 0));
        // The stacked-wood row keeps its details icon invisible rather than gone, so the row
        // layout stays the same.
        View stackRow = adapter.getChildView(1 - pileGroup, 0, false, null, new FrameLayout(location));
        assertEquals(View.INVISIBLE, stackRow.findViewById(R.id.details).getVisibility());
        list.expandGroup(pileGroup);
        // After expanding, the pile's first child is at flat position pileGroup + 1. If the pile
        // group is 0, that is position 1. If it is 1, group 0's header takes position 0, the pile
        // header takes 1, and the child takes 2.
        list.performItemClick(null, pileGroup + 1, 0);
        assertEquals(BefoglaloEgysDetailsActivity.class.getName(), started(location).getComponent().getClassName());

        KeszletDetailsActivity rows = Robolectric.buildActivity(KeszletDetailsActivity.class, opened).setup().get();
        ListView items = rows.findViewById(R.id.list);
        assertEquals(2, items.getAdapter().getCount());
        View first = items.getAdapter().getView(0, null, items);
        assertEquals("30", ((TextView) first.findViewById(R.id.atmero)).getText().toString());
        // The first stock row is diameter 30, with 4 pieces.
        assertEquals("4", ((TextView) first.findViewById(R.id.db)).getText().toString());

        // The unit scope shows only that unit's stock and is titled with the unit's name.
        KeszletActivity unit = Robolectric.buildActivity(KeszletActivity.class, fx.intent(KeszletActivity.class, stack)).setup().get();
        assertEquals("FR-01/02", unit.getActionBar().getTitle());
        assertEquals(1, ((ExpandableListView) unit.findViewById(R.id.keszletList)).getExpandableListAdapter().getGroupCount());

        // The search extra carries organisation code 1010 after "&". The title is that
        // organisation's name, and both units of its location are listed.
        Intent byOrganisation = new Intent(fx.app, KeszletActivity.class).putExtra("search", "x&1010");
        KeszletActivity organisation = Robolectric.buildActivity(KeszletActivity.class, byOrganisation).setup().get();
        assertEquals("Felsőerdei Erdészet", organisation.getActionBar().getTitle());
        assertEquals(2, ((ExpandableListView) organisation.findViewById(R.id.keszletList)).getExpandableListAdapter().getGroupCount());
    }
}
