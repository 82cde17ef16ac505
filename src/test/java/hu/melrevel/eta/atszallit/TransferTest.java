/*
 * Tests transfer of an enclosing unit's stock to another stock location. A form saves the transfer
 * movement, and the details screen takes pieces as negative counts, up to the stock. Closing from
 * the edit form empties the unit's stock and prints the voucher with the delivery note. A missing
 * delivery note or an unknown location is refused and leaves no transfer behind, and both editors
 * and list rows respect the stock.
 */
package hu.melrevel.eta.atszallit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.bevetelezes.MovementFixture;
import hu.melrevel.eta.keszlet.KeszletHelper;
import hu.melrevel.eta.model.ForestArea;
import hu.melrevel.eta.model.StockItem;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.model.StringPair;
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.eta.util.ProductionOperation;
import hu.melrevel.eta.util.VolumeCalculator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1: transfer of a group unit's logs to another stock location, and what it refuses. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    private MovementFixture fx;

    @Before
    public void setUp() throws Exception {
        fx = new MovementFixture();
        // Adds destination location 502, "Alsó rakodó", which the form's location field is matched
        // against; a name not inserted, such as "Sehol", is unknown.
        fx.db.insertLocation(new ForestArea(502L, "AR-01", 1.0, "K", 17.0, 17.1, 47.0, 47.1, 17.05, 47.05, null,
                "Alsó rakodó", ";10;1010;", "12B", 1, null));
        StringPair title = new StringPair();
        // A title for the transfer operation, whose text "Átszállítás" is typed into the jogcim
        // field.
        title.key = ProductionOperation.TERMELESATSZALLITAS.toString();
        title.value = "Átszállítás";
        fx.db.insertTitle(title);
    }

    /** A closed receipt of count KTT logs (30 cm, 4 m) into a new group unit, and its stock. */
    public static Long groupStock(MovementFixture fx, int count) {
        Long unit = fx.unit("CSOPORTOS", "FR-01/07");
        Long id = fx.closedReceipt(unit, 400);
        fx.db.insertMovementItem(new StockItem(null, id, null, 30, count, 0.0, null, null, "KTT", null, null));
        // The receipt's volume is recalculated from its item before the unit's stock is rebuilt.
        VolumeCalculator.recalcRecord(fx.app, id);
        KeszletHelper.updateStockItems(";10;1010;", MovementFixture.LOCATION, unit, fx.app);
        return unit;
    }

    /**
     * Opens any screen with the shared extras; a movement of 0 asks for a new transfer.
     */
    private <T extends Activity> T open(Class<T> screen, Long unit, long movement) {
        Intent intent = new Intent(fx.app, screen);
        intent.putExtra("search", "x");
        intent.putExtra("keszlethelyId", MovementFixture.LOCATION);
        intent.putExtra("befoglaloEgysegId", unit);
        intent.putExtra("keszletmozgasId", movement);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private KeszletmozgasAtszallitasActivity save(Long unit, String place, String note) {
        // Fills destination, title, carrier and delivery note on a new transfer form and saves it
        // through the menu.
        KeszletmozgasAtszallitasActivity form = open(KeszletmozgasAtszallitasActivity.class, unit, 0);
        ((TextView) form.findViewById(R.id.keszlethelyAutoComplete)).setText(place);
        ((TextView) form.findViewById(R.id.jogcimAutoComplete)).setText("Átszállítás");
        ((TextView) form.findViewById(R.id.szallito)).setText("Fuvar Kft.");
        ((TextView) form.findViewById(R.id.szallitojegy)).setText(note);
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        return form;
    }

    /**
     * Each addHandler call with the tagged view takes one more piece of that item.
     */
    private void addPieces(KeszletmozgasDetailsActivity details, Long itemId, int count) {
        View icon = new View(fx.app);
        icon.setTag(itemId);
        for (int i = 0; i < count; i++) {
            details.addHandler(icon);
        }
    }

    @Test
    public void groupTransferIsClosedStockedAndPrinted() {
        Long unit = groupStock(fx, 5);
        KeszletmozgasAtszallitasActivity form = save(unit, "Alsó rakodó", "SZ-1");
        // The id given at insert goes back with code 2, which opens the details screen.
        assertEquals(2, shadowOf(form).getResultCode());
        long id = shadowOf(form).getResultIntent().getLongExtra("keszletmozgasId", 0);
        // The saved movement is typed as a transfer.
        assertEquals(ProductionOperation.TERMELESATSZALLITAS.toString(), fx.db.loadMovementById(id).customerCode);

        KeszletmozgasDetailsActivity details = open(KeszletmozgasDetailsActivity.class, unit, id);
        Long itemId = fx.db.listItemsByMovement(id).get(0).id;
        addPieces(details, itemId, 5);
        // Five clicks against a stock of 5 take all five, stored as -5.
        assertEquals(Integer.valueOf(-5), fx.db.findMovementItem(itemId).count);

        // The edit form is built from the intent the details screen started, so it works on this
        // same movement.
        details.onEditClick(null);
        KeszletmozgasAtszallitasActivity edit = Robolectric.buildActivity(KeszletmozgasAtszallitasActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        edit.onBizonylatNyomtatasClick(null);
        MovementFixture.print();

        StockMovement transfer = fx.db.loadMovementById(id);
        // After closing, the transfer carries orderLine 1, the destination's name and the delivery
        // note.
        assertEquals(Integer.valueOf(1), transfer.orderLine);
        assertEquals("Alsó rakodó", transfer.batchName);
        assertEquals("SZ-1", transfer.extraSix);
        // The source unit has no stock left.
        assertNull(fx.db.findFirstByEnclosingUnit(unit));
        String out = fx.printed();
        assertTrue(out, out.contains(transfer.itemDescription));
        assertTrue(out, out.contains("SZ-1"));
    }

    @Test
    public void singleLogTransferKeepsOnlyTheLogTaken() {
        Long unit = fx.logs("FR-01/08", new int[] {35, 500}, new int[] {40, 400});
        long id = shadowOf(save(unit, "Alsó rakodó", "SZ-4")).getResultIntent().getLongExtra("keszletmozgasId", 0);
        KeszletmozgasDetailsActivity details = open(KeszletmozgasDetailsActivity.class, unit, id);
        StockItem log = fx.db.listItemsByMovement(id).get(1);
        addPieces(details, log.id, 1);
        // Taking one single log shows as status -1 on the transfer.
        assertEquals(Integer.valueOf(-1), fx.db.loadMovementById(id).status);

        // Closing keeps only the line of the log taken and drops the other one.
        open(KeszletmozgasAtszallitasActivity.class, unit, id).onBizonylatNyomtatasClick(null);
        MovementFixture.print();
        assertEquals(1, fx.db.listItemsByMovement(id).size());
        assertEquals(log.id, fx.db.listItemsByMovement(id).get(0).id);
    }

    @Test
    public void piecesOverTheStockAreRefused() {
        Long unit = groupStock(fx, 2);
        long id = shadowOf(save(unit, "Alsó rakodó", "SZ-2")).getResultIntent().getLongExtra("keszletmozgasId", 0);
        Long itemId = fx.db.listItemsByMovement(id).get(0).id;
        // Three clicks against a stock of 2 take only two pieces, so the count stays at -2.
        addPieces(open(KeszletmozgasDetailsActivity.class, unit, id), itemId, 3);
        assertEquals(Integer.valueOf(-2), fx.db.findMovementItem(itemId).count);

        Intent intent = new Intent(fx.app, KeszletmozgasTetelSzerkeszteseActivity.class);
        intent.putExtra("befoglaloEgysegId", unit);
        intent.putExtra("keszletmozgasId", id);
        intent.putExtra("id", itemId);
        KeszletmozgasTetelSzerkeszteseActivity editor = Robolectric.buildActivity(KeszletmozgasTetelSzerkeszteseActivity.class, intent).setup().get();
        // The item editor caps its picker at the stock of 2.
        assertEquals(2, ((NumberPicker) editor.findViewById(R.id.npDb)).getMaxValue());
    }

    /**
     * A refusal shows the given message in a dialog, and no transfer movement exists for the unit.
     */
    private void assertRefused(Long unit, KeszletmozgasAtszallitasActivity form, int message) {
        assertEquals(form.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(fx.db.listMovementsByUnitAndType(unit, ProductionOperation.TERMELESATSZALLITAS).isEmpty());
    }

    @Test
    public void missingDeliveryNoteIsRefused() {
        Long unit = groupStock(fx, 5);
        // An empty delivery note is refused.
        assertRefused(unit, save(unit, "Alsó rakodó", ""), R.string.alert_szallitojegy_msg);
    }

    @Test
    public void missingNewLocationIsRefused() {
        Long unit = groupStock(fx, 5);
        // "Sehol" is not an inserted location, so it is refused.
        assertRefused(unit, save(unit, "Sehol", "SZ-3"), R.string.alert_keszlethely_msg);
    }

    @Test
    public void unitWithoutStockOpensANewTransfer() {
        // A group unit and a stack unit, both without stock, each open a new transfer form showing
        // the unit's code.
        KeszletmozgasAtszallitasActivity form = open(KeszletmozgasAtszallitasActivity.class, fx.unit("CSOPORTOS", "FR-01/09"), 0);
        assertEquals("FR-01/09", ((TextView) form.findViewById(R.id.befoglaloEgyseg)).getText().toString());
        form = open(KeszletmozgasAtszallitasActivity.class, fx.unit("SARANG", "FR-01/10"), 0);
        assertEquals("FR-01/10", ((TextView) form.findViewById(R.id.befoglaloEgyseg)).getText().toString());
    }

    @Test
    public void recycledRowOfAnItemWithoutStockShowsNoCount() {
        Long unit = groupStock(fx, 5);
        long id = shadowOf(save(unit, "Alsó rakodó", "SZ-5")).getResultIntent().getLongExtra("keszletmozgasId", 0);
        // Adds a second line, diameter 50, that has no stock in the unit.
        fx.db.insertMovementItem(new StockItem(null, id, null, 50, 0, 0.0, null, null, "KTT", null, null));
        StockMovementItemAdapter adapter = new StockMovementItemAdapter(fx.app, id, unit, null, ProcessingMode.CSOPORTOS);
        // Row 0 is built fresh and shows "5 / 0"; row 1 reuses that row's view and must show an
        // empty count instead of keeping the old text.
        View row = adapter.getView(0, null, null);
        assertEquals("5 / 0", ((TextView) row.findViewById(R.id.db)).getText().toString());
        assertEquals("", ((TextView) adapter.getView(1, row, null).findViewById(R.id.db)).getText().toString());
    }
}
