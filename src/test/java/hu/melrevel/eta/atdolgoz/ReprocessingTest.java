/*
 * Drives the reprocessing screens end to end over a fresh fixture database. A parent movement
 * takes the source stock with a negative quantity, and each output movement points back at that
 * parent through createdAt. Closing the parent compares the outputs' total against a percentage
 * tolerance before closing the parent and its outputs. Each test builds its source first (a stack
 * receipt, a group unit's items or single logs), stocks the unit, then opens screens with the
 * shared intent extras and reads the outcome back from the database. Result code 1 marks a saved
 * or closed screen, and 2 a newly inserted output.
 */
package hu.melrevel.eta.atdolgoz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.NumberPicker;
import android.widget.TextView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.bevetelezes.CsoportosElokeszitesActivity;
import hu.melrevel.eta.bevetelezes.MovementFixture;
import hu.melrevel.eta.keszlet.KeszletHelper;
import hu.melrevel.eta.model.EnclosingUnit;
import hu.melrevel.eta.model.NamedText;
import hu.melrevel.eta.model.StockItem;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.util.ChoiceType;
import hu.melrevel.eta.util.ProductionOperation;
import hu.melrevel.eta.util.VolumeCalculator;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Reprocessing: source taken as negative counts, outputs, tolerance check, close with new units. */
@RunWith(RobolectricTestRunner.class)
public class ReprocessingTest {

    /**
     * A new fixture per test gives every test its own database and stock location.
     */
    private MovementFixture fx;

    @Before
    public void setUp() throws Exception {
        fx = new MovementFixture();
        // Opening the writable database up front creates the tables before the first insert.
        fx.db.getWritableDatabase();
        // The tolerance setting pairs batchExtra codes with percentages; the movements here carry
        // "J1", and the screen title shows 5% from the "J1:5" entry. commit() writes
        // synchronously, so the value is in place before any screen is built.
        hu.melrevel.eta.Eta.getInstance().preferences.edit().putString("ATDOLGOZAS_ELTERES", "X:1;J1:5").commit();
    }

    /**
     * Inserts a reprocessing movement and returns it with its new id. A unit with parent 0 makes a
     * source parent, and a null unit with a parent id makes an output of that parent. The quantity
     * is stored in unitPrice, negative for what is taken from stock; orderLine 0 leaves it open,
     * and the tests read 1 as closed.
     */
    private StockMovement movement(Long unit, Long parent, String mode, String species, String assortment, double quantity) {
        StockMovement m = new StockMovement();
        m.orderId = unit;
        m.createdAt = parent;
        m.batchCode = mode;
        m.customerCode = ProductionOperation.TERMELESATDOLGOZAS.toString();
        m.customerName = species;
        m.orderCode = assortment;
        m.projectCode = "Középátmérő";
        // The fixed 200, 300 and 170 are the stack dimensions; stackSourceTakesAtMostTheStock
        // divides by 300 and 170 when it derives the length taken.
        m.quantityFrom = 200;
        m.quantityTo = 300;
        m.quantityUnit = 170;
        m.unitPrice = quantity;
        m.orderLine = 0;
        m.priority = 0;
        m.partNumber = "202401151030";
        // "J1" selects the 5% tolerance set in setUp.
        m.batchExtra = "J1";
        m.id = fx.db.insertMovement(m);
        return m;
    }

    /** A stack of 6.12 m3 BK TUZIFA and the reprocessing parent taking all of it. */
    private StockMovement stackParent(Long unit) {
        // The receipt is turned into a closed production receipt (TERMELESBEVETELEZES, orderLine
        // 1) before the unit's stock is rebuilt from it; the returned parent then takes the whole
        // 6.12.
        StockMovement receipt = movement(unit, 0L, null, "BK", "TUZIFA", 6.12);
        receipt.customerCode = ProductionOperation.TERMELESBEVETELEZES.toString();
        receipt.orderLine = 1;
        fx.db.updateMovement(receipt);
        KeszletHelper.updateStockItems(";10;1010;", MovementFixture.LOCATION, unit, fx.app);
        return movement(unit, 0L, null, "BK", "TUZIFA", -6.12);
    }

    /**
     * Every screen gets the same extras: the stock location, the enclosing unit, the parent as
     * keszletmozgasId and the output being edited as atdolgozKeszletmozgasId, with 0 meaning none.
     * Source screens get the parent in both.
     */
    private Intent intent(Class<?> screen, Long unit, Long parent, Long output) {
        Intent intent = new Intent(fx.app, screen);
        intent.putExtra("search", "x");
        intent.putExtra("keszlethelyId", MovementFixture.LOCATION);
        intent.putExtra("befoglaloEgysegId", unit);
        intent.putExtra("keszletmozgasId", parent);
        intent.putExtra("atdolgozKeszletmozgasId", output);
        return intent;
    }

    @Test
    public void toleranceRefusesOutsideAndAllowsInside() {
        Long unit = fx.unit("SARANG", "FR-01/01");
        StockMovement parent = stackParent(unit);
        movement(null, parent.id, "SARANG", "BK", "TUZIFA", 5.0);
        KeszletmozgasAtdolgozActivity screen = Robolectric.buildActivity(KeszletmozgasAtdolgozActivity.class,
                intent(KeszletmozgasAtdolgozActivity.class, unit, parent.id, 0L)).setup().get();
        // The title joins the reprocessing label with the tolerance of the movement's "J1" code.
        assertEquals(fx.app.getString(R.string.atdolgozasok) + " (TH: 5%)", ((TextView) screen.findViewById(R.id.bizonylat)).getText().toString());

        // 6.12 against 5.00: 1.12 is over 5% (0.306).
        screen.onBizonylatNyomtatasClick(null);
        // Outside the tolerance only a toast appears and no confirmation dialog opens.
        assertEquals(fx.app.getString(R.string.msg_atdolgozsa_elteres), ShadowToast.getTextOfLatestToast());
        assertEquals(null, org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());

        // 6.12 against 6.00: 0.12 is inside.
        movement(null, parent.id, "APRITEK", "BK", "TUZIFA", 1.0);
        // With outputs now totalling 6.00, the close gets as far as its confirmation dialog.
        screen.onBizonylatNyomtatasClick(null);
        assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void printClosesParentAndOutputsWithOneNewUnitEach() {
        Long unit = fx.unit("SARANG", "FR-01/01");
        StockMovement parent = stackParent(unit);
        // The outputs total 4.0 + 2.1 = 6.1 against 6.12, a difference of 0.02, well inside 5%
        // (0.306), so the close goes through.
        movement(null, parent.id, "SARANG", "BK", "TUZIFA", 4.0);
        movement(null, parent.id, "APRITEK", "BK", "TUZIFA", 2.1);
        KeszletmozgasAtdolgozActivity screen = Robolectric.buildActivity(KeszletmozgasAtdolgozActivity.class,
                intent(KeszletmozgasAtdolgozActivity.class, unit, parent.id, 0L)).setup().get();
        screen.onBizonylatNyomtatasClick(null);
        MovementFixture.print();

        assertEquals(1, shadowOf(screen).getResultCode());
        StockMovement closed = fx.db.loadMovementById(parent.id);
        assertEquals(Integer.valueOf(1), closed.orderLine);
        List<StockMovement> outputs = fx.db.listProcessingByMovement(parent.id);
        assertEquals(2, outputs.size());
        // Each output must be closed and carry the parent's voucher number (itemDescription). Each
        // must also get a new enclosing unit of its own mode at the same location, stocked with
        // exactly its quantity.
        for (StockMovement output : outputs) {
            assertEquals(Integer.valueOf(1), output.orderLine);
            assertEquals(closed.itemDescription, output.itemDescription);
            assertNotEquals(unit, output.orderId);
            EnclosingUnit created = fx.db.findEnclosingUnitById(output.orderId);
            assertEquals(output.batchCode, created.type);
            assertEquals(MovementFixture.LOCATION, created.storageLocationId);
            assertEquals(output.unitPrice, fx.db.findFirstByEnclosingUnit(output.orderId).weight, 1e-9);
        }
        // The location holds the source unit plus one new unit per output: 1 + 2 = 3.
        assertEquals(3, fx.db.findEnclosingUnitsByLocation(MovementFixture.LOCATION).size());
        // fx.printed() also serves as the failure message, so a failing run shows what was
        // printed.
        assertTrue(fx.printed(), fx.printed().contains(closed.itemDescription));
    }

    @Test
    public void stackSourceTakesAtMostTheStock() {
        Long unit = fx.unit("SARANG", "FR-01/01");
        StockMovement parent = stackParent(unit);
        SarangAtdolgozasActivity screen = Robolectric.buildActivity(SarangAtdolgozasActivity.class,
                intent(SarangAtdolgozasActivity.class, unit, parent.id, parent.id)).setup().get();
        ((TextView) screen.findViewById(R.id.mennyiseg)).setText("7");
        // 7 is more than the 6.12 in stock, so the save is refused with a toast.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertEquals(fx.app.getString(R.string.atdolgozas_mennyiseg_hiba), ShadowToast.getTextOfLatestToast());
        ((TextView) screen.findViewById(R.id.mennyiseg)).setText("2.5");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertEquals(1, shadowOf(screen).getResultCode());
        // 2.5 fits within the stock and is stored on the parent as a negative quantity.
        assertEquals(-2.5, fx.db.loadMovementById(parent.id).unitPrice, 1e-9);
        // 2.5 m3 / 0.6 / 300 cm / 170 cm: the length taken, negative.
        assertEquals(Integer.valueOf(-82), fx.db.loadMovementById(parent.id).quantityFrom);
    }

    @Test
    public void groupSourceTakesStockAsNegativeCounts() {
        Long unit = fx.unit("CSOPORTOS", "FR-01/02");
        // The source is a closed group receipt of length 400 with two lines: 5 pieces of diameter
        // 30 and 3 of diameter 40.
        StockMovement receipt = movement(unit, 0L, null, "KTT", "RONK", 0.0);
        receipt.customerCode = ProductionOperation.TERMELESBEVETELEZES.toString();
        receipt.quantityFrom = 400;
        receipt.orderLine = 1;
        fx.db.updateMovement(receipt);
        fx.db.insertMovementItem(new StockItem(null, receipt.id, 400, 30, 5, 0.0, null, null, "KTT", null, null));
        fx.db.insertMovementItem(new StockItem(null, receipt.id, 400, 40, 3, 0.0, null, null, "KTT", null, null));
        KeszletHelper.updateStockItems(";10;1010;", MovementFixture.LOCATION, unit, fx.app);
        // The parent starts at quantity 0 with the same length of 400 as the receipt.
        StockMovement parent = movement(unit, 0L, null, "KTT", "RONK", 0.0);
        parent.quantityFrom = 400;
        fx.db.updateMovement(parent);

        CsoportosAtdolgozasActivity screen = Robolectric.buildActivity(CsoportosAtdolgozasActivity.class,
                intent(CsoportosAtdolgozasActivity.class, unit, parent.id, parent.id)).setup().get();
        // Opening the source screen puts the unit's two stock lines onto the parent as items.
        assertEquals(2, fx.db.listItemsByMovement(parent.id).size());
        // Taking everything writes each line's stock as a negative count, in the lines' order, and
        // the parent's quantity turns negative with them.
        screen.onAllClick(null);
        List<StockItem> items = fx.db.listItemsByMovement(parent.id);
        assertEquals(Integer.valueOf(-5), items.get(0).count);
        assertEquals(Integer.valueOf(-3), items.get(1).count);
        assertTrue(fx.db.loadMovementById(parent.id).unitPrice < 0);

        // the item editor keeps the count negative, at most the stock
        Intent edit = new Intent(fx.app, KeszletmozgasTetelSzerkeszteseActivity.class);
        edit.putExtras(intent(KeszletmozgasTetelSzerkeszteseActivity.class, unit, parent.id, parent.id));
        edit.putExtra("id", items.get(1).id);
        KeszletmozgasTetelSzerkeszteseActivity editor = Robolectric.buildActivity(KeszletmozgasTetelSzerkeszteseActivity.class, edit).setup().get();
        NumberPicker picker = (NumberPicker) editor.findViewById(R.id.npDb);
        // The picker's maximum is the line's stock of 3; setting it to 0 saves a count of 0.
        assertEquals(3, picker.getMaxValue());
        picker.setValue(0);
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertEquals(Integer.valueOf(0), fx.db.findMovementItem(items.get(1).id).count);

        // leaving drops the untouched line
        screen.onBackPressed();
        assertEquals(1, fx.db.listItemsByMovement(parent.id).size());
        // The source screen finishes with code 1 after leaving.
        assertEquals(1, shadowOf(screen).getResultCode());
    }

    @Test
    public void singleLogTakenAndReprocessedIsPrinted() {
        // Builds a unit of two single logs; only the second one is taken.
        Long unit = fx.logs("FR-01/09", new int[] {35, 500}, new int[] {40, 400});
        StockMovement parent = movement(unit, 0L, null, "KTT", "RONK", 0.0);
        CsoportosAtdolgozasActivity source = Robolectric.buildActivity(CsoportosAtdolgozasActivity.class,
                intent(CsoportosAtdolgozasActivity.class, unit, parent.id, parent.id)).setup().get();
        // A bare view tagged with an item id stands in for that row's add icon, so addHandler
        // takes that one log.
        android.view.View take = new android.view.View(fx.app);
        take.setTag(fx.db.listItemsByMovement(parent.id).get(1).id);
        source.addHandler(take);
        // Leaving saves the take, and the parent's quantity becomes minus that log's volume,
        // 0.503.
        source.onBackPressed();
        assertEquals(-0.503, fx.db.loadMovementById(parent.id).unitPrice, 1e-9);

        // One EGYEDI output of exactly 0.503 leaves no difference, so closing sets the parent's
        // orderLine to 1.
        movement(null, parent.id, "EGYEDI", "KTT", "RONK", 0.503);
        KeszletmozgasAtdolgozActivity screen = Robolectric.buildActivity(KeszletmozgasAtdolgozActivity.class,
                intent(KeszletmozgasAtdolgozActivity.class, unit, parent.id, 0L)).setup().get();
        screen.onBizonylatNyomtatasClick(null);
        MovementFixture.print();
        assertEquals(Integer.valueOf(1), fx.db.loadMovementById(parent.id).orderLine);
    }

    @Test
    public void outputIsRecordedDetailedAndPrepared() {
        Long unit = fx.unit("CSOPORTOS", "FR-01/02");
        StockMovement parent = movement(unit, 0L, null, "KTT", "RONK", -1.0);
        Intent form = intent(AtdolgozasKeszletmozgasFelveteleActivity.class, unit, parent.id, 0L);
        // With unit type CSOPORTOS the form is filled with only assortment, diameter type and
        // length, and the output is saved with that type as its batchCode.
        form.putExtra("befoglaloEgysTipus", "CSOPORTOS");
        AtdolgozasKeszletmozgasFelveteleActivity felvetel = Robolectric.buildActivity(AtdolgozasKeszletmozgasFelveteleActivity.class, form).setup().get();
        ((TextView) felvetel.findViewById(R.id.valasztekAutoComplete)).setText("RONK");
        ((TextView) felvetel.findViewById(R.id.atmeroTipusAutoComplete)).setText("Középátmérő");
        ((TextView) felvetel.findViewById(R.id.hosszusag)).setText("400");
        felvetel.onBizonylatNyomtatasClick(null);
        // Inserting returns code 2 with the new output's id, and that output's createdAt is the
        // parent.
        assertEquals(2, shadowOf(felvetel).getResultCode());
        Long outputId = shadowOf(felvetel).getResultIntent().getLongExtra("atdolgozKeszletmozgasId", 0);
        StockMovement output = fx.db.loadMovementById(outputId);
        assertEquals(parent.id, output.createdAt);
        assertEquals("CSOPORTOS", output.batchCode);

        Intent item = intent(AtdolgozasKeszletmozgasTetelFelveteleActivity.class, unit, parent.id, outputId);
        AtdolgozasKeszletmozgasTetelFelveteleActivity tetel = Robolectric.buildActivity(AtdolgozasKeszletmozgasTetelFelveteleActivity.class, item).setup().get();
        ((NumberPicker) tetel.findViewById(R.id.npAtmero)).setValue(30);
        ((NumberPicker) tetel.findViewById(R.id.npDb)).setValue(2);
        ((TextView) tetel.findViewById(R.id.fafajAutoComplete)).setText("KTT");
        // Saves a line of diameter 30 with 2 pieces onto the output.
        tetel.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        StockItem saved = fx.db.listItemsByMovement(outputId).get(0);
        assertEquals(Integer.valueOf(2), saved.count);

        // An item with no pieces opens at one piece.
        fx.db.insertMovementItem(new StockItem(null, outputId, 400, 32, 0, 0.0, null, null, "KTT", null, null));
        item.putExtra("id", fx.db.listItemsByMovement(outputId).get(1).id);
        tetel = Robolectric.buildActivity(AtdolgozasKeszletmozgasTetelFelveteleActivity.class, item).setup().get();
        assertEquals(1, ((NumberPicker) tetel.findViewById(R.id.npDb)).getValue());

        AtdolgozasKeszletmozgasDetailsActivity details = Robolectric.buildActivity(AtdolgozasKeszletmozgasDetailsActivity.class,
                intent(AtdolgozasKeszletmozgasDetailsActivity.class, unit, parent.id, outputId)).setup().get();
        android.view.View plus = new android.view.View(fx.app);
        plus.setTag(saved.id);
        // The add icon on the saved line adds one piece, 2 → 3; in these tests the output's status
        // follows its total piece count.
        details.addHandler(plus);
        assertEquals(Integer.valueOf(3), fx.db.findMovementItem(saved.id).count);
        assertEquals(Integer.valueOf(3), fx.db.loadMovementById(outputId).status);

        // a stacked-wood output of this group source shows its own quantity
        StockMovement stack = movement(null, parent.id, "SARANG", "BK", "TUZIFA", 6.63);
        AtdolgozasKeszletmozgasDetailsActivity stackDetails = Robolectric.buildActivity(AtdolgozasKeszletmozgasDetailsActivity.class,
                intent(AtdolgozasKeszletmozgasDetailsActivity.class, unit, parent.id, stack.id)).setup().get();
        // A stack output's quantity is shown with two decimals and the unit m3.
        assertEquals("6.63 m3", ((TextView) stackDetails.findViewById(R.id.line4)).getText().toString());

        // batch preparation works on the edited output, not on the parent
        details.onElokeszitesClick(null);
        Intent started = shadowOf(details).getNextStartedActivity();
        assertEquals(CsoportosElokeszitesActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(outputId.longValue(), started.getLongExtra("keszletmozgasId", 0));
    }

    /**
     * Registers a choice parameter of the given type under the given name.
     */
    private void param(ChoiceType type, String name) {
        NamedText text = new NamedText();
        text.code = type.toString();
        text.text = name;
        fx.db.insertParameter(text);
    }

    @Test
    public void singleLogOutputKeepsTheTypedDiameter() {
        // KTT and RONK are registered as single-log species and assortment choices for the EGYEDI
        // form.
        param(ChoiceType.FAFAJ_EGYEDI, "KTT");
        param(ChoiceType.VALASZTEK_EGYEDI, "RONK");
        Long unit = fx.unit("CSOPORTOS", "FR-01/02");
        StockMovement parent = movement(unit, 0L, null, "KTT", "RONK", -1.0);
        Intent form = intent(AtdolgozasKeszletmozgasFelveteleActivity.class, unit, parent.id, 0L);
        form.putExtra("befoglaloEgysTipus", "EGYEDI");
        AtdolgozasKeszletmozgasFelveteleActivity felvetel = Robolectric.buildActivity(AtdolgozasKeszletmozgasFelveteleActivity.class, form).setup().get();
        ((TextView) felvetel.findViewById(R.id.fafajAutoComplete)).setText("KTT");
        ((TextView) felvetel.findViewById(R.id.valasztekAutoComplete)).setText("RONK");
        ((TextView) felvetel.findViewById(R.id.atmeroTipusAutoComplete)).setText("Középátmérő");
        ((TextView) felvetel.findViewById(R.id.atmero)).setText("45");
        felvetel.onBizonylatNyomtatasClick(null);
        Long outputId = shadowOf(felvetel).getResultIntent().getLongExtra("atdolgozKeszletmozgasId", 0);
        // The diameter typed as 45 ends up in the output's phase field.
        assertEquals(Integer.valueOf(45), fx.db.loadMovementById(outputId).phase);
    }

    @Test
    public void singleLogItemKeepsItsExternalIdAndDeleteRecounts() {
        Long unit = fx.unit("CSOPORTOS", "FR-01/02");
        StockMovement parent = movement(unit, 0L, null, "KTT", "RONK", -1.0);
        StockMovement output = movement(null, parent.id, "EGYEDI", "KTT", "RONK", 0.0);
        // Two single logs with their own codes; the last constructor argument comes back as
        // externalId.
        fx.db.insertMovementItem(new StockItem(null, output.id, 400, 30, 1, 0.0, null, null, "KTT", "B-1", "K-1"));
        fx.db.insertMovementItem(new StockItem(null, output.id, 500, 40, 1, 0.0, null, null, "KTT", "B-2", "K-2"));
        // Piece costs are recalculated before either log is opened in the editor.
        VolumeCalculator.recalcPieceCosts(fx.app, output.id);
        List<StockItem> items = fx.db.listItemsByMovement(output.id);
        Intent item = intent(AtdolgozasKeszletmozgasTetelFelveteleActivity.class, unit, parent.id, output.id);
        item.putExtra("id", items.get(0).id);
        // Saving the first log unchanged must keep its external id "K-1".
        Robolectric.buildActivity(AtdolgozasKeszletmozgasTetelFelveteleActivity.class, item).setup().get()
                .onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertEquals("K-1", fx.db.findMovementItem(items.get(0).id).externalId);

        item.putExtra("id", items.get(1).id);
        // Deleting the second log recounts the output, which leaves one piece, so the status is 1.
        Robolectric.buildActivity(AtdolgozasKeszletmozgasTetelFelveteleActivity.class, item).setup().get().onDeleteClick(null);
        assertEquals(Integer.valueOf(1), fx.db.loadMovementById(output.id).status);
    }
}
