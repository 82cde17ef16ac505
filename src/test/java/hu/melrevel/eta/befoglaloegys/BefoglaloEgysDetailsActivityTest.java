/*
 * Drives the unit details page against a fixture database holding one grouped pile with a single
 * receipt. It checks that the expandable list has one group per production operation, that group
 * buttons start a new receipt or a reprocessing movement, that a child row opens that movement's
 * details, and that a result coming back with code 2 closes the page and forwards its data. Each
 * step reads the intent the page last started, so the order of clicks matters.
 */
package hu.melrevel.eta.befoglaloegys;

import static hu.melrevel.eta.keszlet.StockFixture.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import hu.melrevel.eta.R;
import hu.melrevel.eta.atdolgoz.KeszletmozgasAtdolgozActivity;
import hu.melrevel.eta.bevetelezes.KeszletmozgasDetailsActivity;
import hu.melrevel.eta.bevetelezes.KeszletmozgasFelveteleActivity;
import hu.melrevel.eta.keszlet.StockFixture;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.model.StringPair;
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.eta.util.ProductionOperation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 2: the unit page groups movements by operation, starts new movements, opens one, and hands result 2 on. */
@RunWith(RobolectricTestRunner.class)
public class BefoglaloEgysDetailsActivityTest {

    /**
     * One test walks the whole page, because each later step reuses the page, its adapter and the
     * movements created by the earlier ones.
     */
    @Test
    public void movementsByOperationNewMovementsAndResults() throws Exception {
        StockFixture fx = new StockFixture();
        // The pile is made grouped (CSOPORTOS), so its receipt carries per-diameter items; the one
        // item below is 4 logs of diameter 30.
        Long pile = fx.unit(ProcessingMode.CSOPORTOS, "FR-01/01");
        StockMovement receipt = fx.movement(pile, ProductionOperation.TERMELESBEVETELEZES, "KTT", "RONK", 0.848, 4);
        fx.item(receipt, 30, 4, 0.848);
        fx.stock(pile);
        StringPair title = new StringPair();
        // The reprocessing operation gets the title "ÁTD", which the parent movement created later
        // must carry in batchExtra.
        title.key = ProductionOperation.TERMELESATDOLGOZAS.toString();
        title.value = "ÁTD";
        fx.db.insertTitle(title);

        BefoglaloEgysDetailsActivity page = Robolectric.buildActivity(BefoglaloEgysDetailsActivity.class,
                fx.intent(BefoglaloEgysDetailsActivity.class, pile)).setup().get();
        ExpandableListView list = page.findViewById(R.id.list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Every operation has a group even when it has no movements, so the count equals the enum
        // size rather than the single operation in use.
        assertEquals(ProductionOperation.values().length, adapter.getGroupCount());
        // Group 0 holds the receipt, and group 64 is reached by ordinal, so the groups follow the
        // enum's declaration order.
        assertEquals(1, adapter.getChildrenCount(0));

        FrameLayout parent = new FrameLayout(page);
        // A null convert view makes the adapter inflate a fresh group view, whose buttons are
        // wired for this group.
        View receipts = adapter.getGroupView(0, false, null, parent);
        // The receipt group hides its issue button (kiadas) but keeps the receipt button (bevetel)
        // that is clicked next.
        assertEquals(View.GONE, receipts.findViewById(R.id.kiadas).getVisibility());
        receipts.findViewById(R.id.bevetel).performClick();
        Intent intent = started(page);
        assertEquals(KeszletmozgasFelveteleActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(pile, (Long) intent.getLongExtra("befoglaloEgysegId", 0));
        // A default of -1 tells a missing extra apart from the 0 that marks a movement not yet
        // saved.
        assertEquals(0L, intent.getLongExtra("keszletmozgasId", -1));

        adapter.getGroupView(ProductionOperation.TERMELESATDOLGOZAS.ordinal(), false, null, parent)
                .findViewById(R.id.atdolgozas).performClick();
        // Picking the dialog's first entry is what makes the page insert the parent movement and
        // start the reprocessing screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        intent = started(page);
        assertEquals(KeszletmozgasAtdolgozActivity.class.getName(), intent.getComponent().getClassName());
        // The new movement's id travels in keszletmozgasId, so the test reloads it from the
        // database to check what the page stored.
        StockMovement parentMovement = fx.db.loadMovementById(intent.getLongExtra("keszletmozgasId", 0));
        assertEquals(ProductionOperation.TERMELESATDOLGOZAS.toString(), parentMovement.customerCode);
        // orderLine 0 is the entry state, as in the stock check tests, so the parent movement is
        // not closed yet.
        assertEquals(Integer.valueOf(0), parentMovement.orderLine);
        assertEquals(pile, parentMovement.orderId);
        // The assortment RONK is copied from the pile's receipt, and batchExtra takes the
        // operation title inserted at the top.
        assertEquals("RONK", parentMovement.orderCode);
        assertEquals("ÁTD", parentMovement.batchExtra);

        list.expandGroup(0);
        // With group 0 expanded, flat position 0 is its header and position 1 is its first child,
        // the receipt.
        list.performItemClick(null, 1, 0);
        intent = started(page);
        assertEquals(KeszletmozgasDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(receipt.id, (Long) intent.getLongExtra("keszletmozgasId", 0));

        Intent data = new Intent().putExtra("search", "x&null").putExtra("keszletmozgasId", 55L);
        // The result is fed back against the details intent, as if the details screen had finished
        // with code 2 and this data.
        shadowOf(page).receiveResult(intent, 2, data);
        ShadowActivity shadow = shadowOf(page);
        assertTrue(page.isFinishing());
        assertEquals(2, shadow.getResultCode());
        // The page finishes with the same code 2 and passes the returned movement id (55) to its
        // own caller.
        assertEquals(55L, shadow.getResultIntent().getLongExtra("keszletmozgasId", 0));
    }
}
