/*
 * Covers a grouped receipt and a single-log receipt on their details screen. In the first test,
 * the navigator opens the details, and batch preparation fills the movement with empty diameter
 * rows. Plus and minus then count pieces on one row, and closing the receipt through the form
 * keeps only the counted row. In the second test, a single-log receipt is saved first, then a log
 * is added through the item editor, and the test checks the stored length, internal id, volume and
 * state.
 */
package hu.melrevel.eta.bevetelezes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;

import hu.melrevel.eta.R;
import hu.melrevel.eta.atdolgoz.AtdolgozasKeszletmozgasTetelFelveteleActivity;
import hu.melrevel.eta.model.NamedText;
import hu.melrevel.eta.model.StockItem;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.util.ChoiceType;
import hu.melrevel.eta.util.ProductionOperation;
import hu.melrevel.eta.util.StockMovementNavigator;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Job 2: the receipt's details opened by the navigator, batch preparation, counting pieces. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptDetailsTest {

    @Test
    public void batchPreparationAndCounting() throws Exception {
        MovementFixture fx = new MovementFixture();
        Long unit = fx.unit("CSOPORTOS", "FR-01/03");
        StockMovement receipt = new StockMovement();
        receipt.orderId = unit;
        receipt.customerCode = ProductionOperation.TERMELESBEVETELEZES.toString();
        // orderLine 0 keeps the receipt open, so batch preparation and counting are still allowed
        // on it.
        receipt.orderLine = 0;
        receipt.quantityFrom = 400;
        receipt.projectCode = "Középátmérő";
        receipt.orderCode = "RONK";
        receipt.partNumber = "202601021030";
        receipt.storageCode = "12A";
        Long id = fx.db.insertMovement(receipt);

        // A bare activity stands in for the unit page, so the only started activity is the one the
        // navigator opens.
        Activity unitPage = Robolectric.setupActivity(Activity.class);
        StockMovementNavigator.openStockMovementDetails(unitPage, "x", MovementFixture.LOCATION, unit, id);
        Intent opened = shadowOf(unitPage).getNextStartedActivity();
        assertEquals(KeszletmozgasDetailsActivity.class.getName(), opened.getComponent().getClassName());
        KeszletmozgasDetailsActivity details = Robolectric.buildActivity(KeszletmozgasDetailsActivity.class, opened).setup().get();

        details.onElokeszitesClick(null);
        Intent batchIntent = shadowOf(details).getNextStartedActivity();
        CsoportosElokeszitesActivity batch = Robolectric.buildActivity(CsoportosElokeszitesActivity.class, batchIntent).setup().get();
        // Only the species is typed, because the batch screen makes the rows for all diameters
        // itself.
        ReceiptTest.type(batch, R.id.fafajAutoComplete, "KTT");
        batch.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        MovementFixture.press(DialogInterface.BUTTON_POSITIVE);
        // The batch screen's own result intent is handed back to the details screen with code 1,
        // which is how the rows reach its list.
        shadowOf(details).receiveResult(batchIntent, 1, shadowOf(batch).getResultIntent());

        // 12, 14, ... 50: twenty empty items of the species, on this movement.
        List<StockItem> items = fx.db.listItemsByMovement(id);
        assertEquals(20, items.size());
        // The chosen species is written back onto the movement as customerName.
        assertEquals("KTT", fx.db.loadMovementById(id).customerName);
        ListView list = details.findViewById(R.id.list);
        assertEquals(20, list.getAdapter().getCount());

        StockItem d30 = null;
        for (StockItem item : items) {
            // Keeps the last item whose diameter is 30; only one such row exists among the twenty.
            d30 = item.diameter == 30 ? item : d30;
        }
        View plus = new View(details);
        // The handlers find the row through the id in the view's tag, so a bare view with that tag
        // is enough.
        plus.setTag(d30.id);
        details.addHandler(plus);
        details.addHandler(plus);
        // Two additions and one removal leave a count of 1.
        details.removeHandler(plus);
        assertEquals(Integer.valueOf(1), fx.db.findMovementItem(d30.id).count);
        StockMovement counted = fx.db.loadMovementById(id);
        assertEquals(Integer.valueOf(1), counted.status);
        // The movement becomes state 1, and its total is the one counted log's volume, rounded to
        // three places.
        assertEquals(0.283, counted.unitPrice, 1e-9);

        // Closing drops the nineteen diameters left empty.
        KeszletmozgasFelveteleActivity form = Robolectric.buildActivity(KeszletmozgasFelveteleActivity.class,
                ReceiptTest.intent(fx, KeszletmozgasFelveteleActivity.class, unit, id)).setup().get();
        // The form needs title, transport mode and partner before it will print and close the
        // receipt.
        ReceiptTest.type(form, R.id.jogcimAutoComplete, "Saját termelés");
        ReceiptTest.type(form, R.id.hmodAutoComplete, "TRV");
        ReceiptTest.type(form, R.id.elsodlegesAutoComplete, "Erdő Kft.");
        form.onBizonylatNyomtatasClick(null);
        MovementFixture.print();
        assertEquals(1, fx.db.listItemsByMovement(id).size());
    }

    @Test
    public void aSingleLogReceiptTakesItsLogsInTheItemEditor() throws Exception {
        MovementFixture fx = new MovementFixture();
        Long unit = fx.unit("EGYEDI", "FR-01/04");
        // The fixture only lists stacked and grouped choices, so the single-log species and
        // assortment lists are filled here.
        for (ChoiceType type : new ChoiceType[] {ChoiceType.FAFAJ_EGYEDI, ChoiceType.VALASZTEK_EGYEDI}) {
            NamedText option = new NamedText();
            option.code = type.toString();
            option.text = type == ChoiceType.FAFAJ_EGYEDI ? "KTT" : "RONK";
            fx.db.insertParameter(option);
        }
        KeszletmozgasFelveteleActivity form = Robolectric.buildActivity(KeszletmozgasFelveteleActivity.class,
                ReceiptTest.intent(fx, KeszletmozgasFelveteleActivity.class, unit, 0)).setup().get();
        ReceiptTest.type(form, R.id.jogcimAutoComplete, "Saját termelés");
        ReceiptTest.type(form, R.id.fafajAutoComplete, "KTT");
        ReceiptTest.type(form, R.id.atmeroTipusAutoComplete, "Középátmérő");
        ReceiptTest.type(form, R.id.valasztekAutoComplete, "RONK");
        ReceiptTest.type(form, R.id.hmodAutoComplete, "TRV");
        ReceiptTest.type(form, R.id.elsodlegesAutoComplete, "Erdő Kft.");
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // Saving a new single-log receipt returns result code 2 together with the new movement's
        // id.
        assertEquals(2, shadowOf(form).getResultCode());
        Long id = shadowOf(form).getResultIntent().getLongExtra("keszletmozgasId", 0);

        KeszletmozgasDetailsActivity details = Robolectric.buildActivity(KeszletmozgasDetailsActivity.class,
                ReceiptTest.intent(fx, KeszletmozgasDetailsActivity.class, unit, id)).setup().get();
        // Adding an item on a single-log receipt opens the item editor, which takes one log at a
        // time.
        details.onAddKeszletmozgasTetel(null);
        Intent editorIntent = shadowOf(details).getNextStartedActivity();
        AtdolgozasKeszletmozgasTetelFelveteleActivity editor = Robolectric.buildActivity(
                AtdolgozasKeszletmozgasTetelFelveteleActivity.class, editorIntent).setup().get();
        ((NumberPicker) editor.findViewById(R.id.npAtmero)).setValue(30);
        ReceiptTest.type(editor, R.id.hosszusag, "400");
        ReceiptTest.type(editor, R.id.belsoAzon, "L-1");
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));

        StockItem log = fx.db.listItemsByMovement(id).get(0);
        assertEquals(Integer.valueOf(400), log.length);
        assertEquals("L-1", log.internalId);
        // pi / 4 * 0.3 m * 0.3 m * 4 m
        assertEquals(0.283, fx.db.loadMovementById(id).unitPrice, 1e-9);
        // Saving the first log also moves the receipt to state 1.
        assertEquals(Integer.valueOf(1), fx.db.loadMovementById(id).status);
    }
}
