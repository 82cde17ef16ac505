/*
 * Drives the location details page through one scenario. The test stores a stacked-wood unit with
 * a closed receipt and rebuilt stock, plus a unit with no movements, then opens the page for the
 * location. It checks the expandable list's groups and rows, and that loading the page deletes the
 * unit without movements. It clicks the row's receipt and issue buttons and a group's add button.
 * Each click is followed by started(), which reads the intent the page launched and checks its
 * target screen and unit id.
 */
package hu.melrevel.eta.keszlethely;

import static hu.melrevel.eta.keszlet.StockFixture.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.befoglaloegys.BefoglaloEgysDetailsActivity;
import hu.melrevel.eta.bevetelezes.KeszletmozgasFelveteleActivity;
import hu.melrevel.eta.keszlet.StockFixture;
import hu.melrevel.eta.kiadas.KeszletmozgasKiadasaActivity;
import hu.melrevel.eta.model.EnclosingUnit;
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.eta.util.ProductionOperation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the location page lists its units by mode, drops empty ones, adds a unit and starts receipt and issue for a unit. */
@RunWith(RobolectricTestRunner.class)
public class KeszlethelyDetailsActivityTest {

    @Test
    public void unitsByModeAddUnitReceiptAndIssue() throws Exception {
        StockFixture fx = new StockFixture();
        Long stack = fx.unit(ProcessingMode.SARANG, "FR-01/01");
        fx.movement(stack, ProductionOperation.TERMELESBEVETELEZES, "BK", "TUZIFA", 1.8, 0);
        fx.stock(stack);
        // This unit gets no movement, so it is the one the page is expected to delete when it
        // loads.
        Long empty = fx.unit(ProcessingMode.EGYEDI, "FR-01/02");

        KeszlethelyDetailsActivity page = Robolectric.buildActivity(KeszlethelyDetailsActivity.class,
                fx.intent(KeszlethelyDetailsActivity.class, 0L)).setup().get();
        ExpandableListAdapter adapter = ((ExpandableListView) page.findViewById(R.id.list)).getExpandableListAdapter();
        // Four groups. Group 0 holds the single stacked-wood row, and group 2 has no rows once the
        // movement-less unit is gone.
        assertEquals(4, adapter.getGroupCount());
        assertEquals(1, adapter.getChildrenCount(0));
        assertEquals(0, adapter.getChildrenCount(2));
        assertNull("an empty unit is removed", fx.db.findEnclosingUnitById(empty));

        FrameLayout parent = new FrameLayout(page);
        // A real parent is passed so the row inflates as it would inside the list. The null
        // convertView makes the adapter build a new view.
        View row = adapter.getChildView(0, 0, false, null, parent);
        assertEquals("FR-01/01", ((TextView) row.findViewById(R.id.line1)).getText().toString());
        // The 1.8 quantity of the receipt is shown with two decimals and the unit, after species
        // and assortment.
        assertEquals("BK - TUZIFA - 1.80 m3", ((TextView) row.findViewById(R.id.line2)).getText().toString());
        row.findViewById(R.id.bevetel).performClick();
        Intent intent = started(page);
        assertEquals(KeszletmozgasFelveteleActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(stack, (Long) intent.getLongExtra("befoglaloEgysegId", 0));
        // A movement id of 0 opens a new receipt. The -1 default makes this assertion fail if the
        // extra is missing entirely.
        assertEquals(0L, intent.getLongExtra("keszletmozgasId", -1));
        row.findViewById(R.id.kiadas).performClick();
        intent = started(page);
        assertEquals(KeszletmozgasKiadasaActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(stack, (Long) intent.getLongExtra("befoglaloEgysegId", 0));

        // Group 1's add button creates the unit in the database before starting its details
        // screen, which is why the test can load it by the id in the extra.
        adapter.getGroupView(1, false, null, parent).findViewById(R.id.add).performClick();
        intent = started(page);
        assertEquals(BefoglaloEgysDetailsActivity.class.getName(), intent.getComponent().getClassName());
        EnclosingUnit added = fx.db.findEnclosingUnitById(intent.getLongExtra("befoglaloEgysegId", 0));
        assertEquals(ProcessingMode.CSOPORTOS.toString(), added.type);
        assertEquals(StockFixture.LOCATION, added.storageLocationId);
        assertEquals(Integer.valueOf(1), added.modified);
        // The new identifier is built from the location's name, not its FR-01 code.
        assertEquals("Felső rakodó/02", added.identifier);
    }
}
