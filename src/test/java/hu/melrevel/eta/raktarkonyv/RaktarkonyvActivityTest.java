/*
 * Checks the ledger screens against one receipt of two items on a CSOPORTOS unit, built fresh
 * before each test. The first test opens the voucher from the ledger list, runs a fast issue and
 * then a reversal, confirms each through its dialog, and compares the new movements with the
 * receipt line by line. The second test switches to view mode so the same row opens the details
 * screen instead, then adds two receipts without items and reads the HTML the table screen loads.
 */
package hu.melrevel.eta.raktarkonyv;

import static hu.melrevel.eta.keszlet.StockFixture.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.keszlet.StockFixture;
import hu.melrevel.eta.model.StockItem;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.eta.util.ProductionOperation;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 4: the ledger, its voucher screen with fast issue and reversal, the details view and the table. */
@RunWith(RobolectricTestRunner.class)
public class RaktarkonyvActivityTest {

    private StockFixture fx;
    /**
     * Id of the unit every movement in setUp belongs to.
     */
    private Long pile;
    /**
     * The one receipt the tests issue, reverse and list; its id also identifies the voucher the
     * ledger opens.
     */
    private StockMovement receipt;

    @Before
    public void setUp() throws Exception {
        fx = new StockFixture();
        pile = fx.unit(ProcessingMode.CSOPORTOS, "FR-01/01");
        // Created with 1.35 and 6; its two items below sum to those numbers (0.848 + 0.502 = 1.35,
        // 4 + 2 = 6).
        receipt = fx.movement(pile, ProductionOperation.TERMELESBEVETELEZES, "KTT", "RONK", 1.35, 6);
        fx.item(receipt, 30, 4, 0.848);
        fx.item(receipt, 40, 2, 0.502);
        // Builds stock for the unit from its movements, so the reversal later has stock to clear.
        fx.stock(pile);
    }

    /**
     * Needs a dialog to be showing; idling the main looper lets the work the positive button posts
     * finish before the test reads the database.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pairs items by index, so both lists must come back in the same order; each copy must hold
     * the negated count and quantity.
     */
    private static void negated(List<StockItem> original, List<StockItem> copy) {
        assertEquals(original.size(), copy.size());
        for (int i = 0; i < original.size(); i++) {
            assertEquals(-original.get(i).count, (int) copy.get(i).count);
            assertEquals(-original.get(i).quantity, copy.get(i).quantity, 1e-9);
        }
    }

    @Test
    public void ledgerFastIssueAndReversal() {
        // A second, empty issue kept as a draft through orderLine 0; the ledger must not list it.
        StockMovement draft = fx.movement(pile, ProductionOperation.TERMELESKIADAS, "KTT", "RONK", 0, 0);
        draft.orderLine = 0;
        fx.db.updateMovement(draft);
        RaktarkonyvActivity ledger = Robolectric.buildActivity(RaktarkonyvActivity.class,
                fx.intent(RaktarkonyvActivity.class, 0L)).setup().get();
        ExpandableListView list = ledger.findViewById(R.id.list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(1, adapter.getGroupCount());
        assertEquals("drafts are left out", 1, adapter.getChildrenCount(0));
        list.expandGroup(0);
        // Flat position 0 is the expanded group's header, so position 1 is its first child, the
        // receipt.
        list.performItemClick(null, 1, 0);
        Intent intent = started(ledger);
        assertEquals(RaktarkonyvWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(receipt.id, (Long) intent.getLongExtra("keszletmozgasId", 0));

        RaktarkonyvWebViewActivity voucher = Robolectric.buildActivity(RaktarkonyvWebViewActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, voucher.findViewById(R.id.sztorno).getVisibility());
        // Needs no view, so null is passed; the dialog it opens is confirmed next.
        voucher.onFastKiadasClick(null);
        confirm();
        List<StockMovement> issues = fx.db.listMovementsByUnitAndType(pile, ProductionOperation.TERMELESKIADAS);
        // The unit now has two issues, the draft and the new one; the larger id is the one the
        // fast issue just created.
        StockMovement issue = fx.db.loadMovementById(Math.max(issues.get(0).id, issues.get(1).id));
        assertEquals(Integer.valueOf(0), issue.orderLine);
        // The issue's status is -6, the negation of the 6 the receipt was made with.
        assertEquals(-6, (int) issue.status);
        negated(fx.db.listItemsByMovement(receipt.id), fx.db.listItemsByMovement(issue.id));

        voucher.onSztornoClick(null);
        confirm();
        // Reversing moves the receipt itself to orderLine 2 and gives the reversal orderLine 3.
        assertEquals(Integer.valueOf(2), fx.db.loadMovementById(receipt.id).orderLine);
        StockMovement reversal = fx.db.loadMovementById(fx.db.listMovementsByUnitAndType(pile, ProductionOperation.TERMELESSZTORNO).get(0).id);
        assertEquals(Integer.valueOf(3), reversal.orderLine);
        assertEquals(Integer.valueOf(0), reversal.priority);
        // The reversal's createdAt holds the reversed receipt's id.
        assertEquals(receipt.id, reversal.createdAt);
        assertEquals(-1.35, reversal.unitPrice, 1e-9);
        negated(fx.db.listItemsByMovement(receipt.id), fx.db.listItemsByMovement(reversal.id));
        // Stock rebuilt after the reversal holds nothing for the unit, since the receipt and its
        // reversal cancel out.
        assertTrue("stock rebuilt", fx.db.findStockByParent(pile).isEmpty());
        assertEquals(View.GONE, voucher.findViewById(R.id.sztorno).getVisibility());
    }

    @Test
    public void viewModeOpensDetailsAndTableShowsSums() {
        RaktarkonyvActivity ledger = Robolectric.buildActivity(RaktarkonyvActivity.class,
                fx.intent(RaktarkonyvActivity.class, 0L)).setup().get();
        // A RoboMenu stands in for the action bar menu so the view-mode item can be found and
        // selected directly.
        RoboMenu menu = new RoboMenu(ledger);
        ledger.onCreateOptionsMenu(menu);
        ledger.onOptionsItemSelected(menu.findItem(R.id.action_nezet));
        ExpandableListView list = ledger.findViewById(R.id.list);
        list.expandGroup(0);
        // Same flat position as in the first test, but view mode now routes the click to the
        // details screen.
        list.performItemClick(null, 1, 0);
        Intent intent = started(ledger);
        assertEquals(RaktarkonyvDetailsActivity.class.getName(), intent.getComponent().getClassName());
        RaktarkonyvDetailsActivity details = Robolectric.buildActivity(RaktarkonyvDetailsActivity.class, intent).setup().get();
        // One list row per receipt item, so two.
        assertEquals(2, ((android.widget.ListView) details.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals(View.VISIBLE, details.findViewById(R.id.onFastKiadasClick).getVisibility());

        // A second unit whose receipts carry no items; the table must still give each of them its
        // own row.
        Long stack = fx.unit(ProcessingMode.SARANG, "FR-01/02");
        fx.movement(stack, ProductionOperation.TERMELESBEVETELEZES, "BK", "TUZIFA", 2.0, 0);
        fx.movement(stack, ProductionOperation.TERMELESBEVETELEZES, "BK", "TUZIFA", 3.0, 0);
        ledger.onOptionsItemSelected(new RoboMenuItem(R.id.action_tabla));
        intent = started(ledger);
        assertEquals(OldRaktarkonyvActivity.class.getName(), intent.getComponent().getClassName());
        OldRaktarkonyvActivity table = Robolectric.buildActivity(OldRaktarkonyvActivity.class, intent).setup().get();
        String html = shadowOf((WebView) table.findViewById(R.id.raktarkonyvWebview)).getLastLoadData().data;
        // The row with 1.35 matches the setUp receipt; the empty cell after it is expected because
        // that row prints no further value.
        assertTrue(html, html.contains("<td>ETA7-1</td><td>1.35</td><td></td>"));
        // each movement without items keeps its own row, with its own quantity
        assertTrue(html, html.contains("<td>ETA7-2</td><td>2") && html.contains("<td>ETA7-3</td><td>3") && !html.contains("null"));
    }
}
