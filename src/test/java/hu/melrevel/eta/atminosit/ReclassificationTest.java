/*
 * Tests reclassification of a stack to another assortment through the details screen. The change
 * is refused when the new assortment's stack factor differs. Otherwise it closes an outgoing
 * movement of the whole quantity, keeps the stock at the same volume under the new label and
 * prints the voucher. A second test checks the starting piece count of the item reclassify editor.
 */
package hu.melrevel.eta.atminosit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.NumberPicker;
import android.widget.TextView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.bevetelezes.MovementFixture;
import hu.melrevel.eta.keszlet.KeszletHelper;
import hu.melrevel.eta.model.ItemRecord;
import hu.melrevel.eta.model.Measurement;
import hu.melrevel.eta.model.NamedText;
import hu.melrevel.eta.model.StockItem;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.util.ChoiceType;
import hu.melrevel.eta.util.ProductionOperation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 2: a stack reclassified to another assortment of the same stack factor. */
@RunWith(RobolectricTestRunner.class)
public class ReclassificationTest {

    private MovementFixture fx;

    @Before
    public void setUp() throws Exception {
        fx = new MovementFixture();
        // Two BK stack assortments with different factors. The refusal relies on PAPIRFA's 0.6
        // equalling the factor of the stack's current assortment and on KEREG's 0.7 differing.
        assortment("PAPIRFA", 0.6);
        assortment("KEREG", 0.7);
    }

    /**
     * Each assortment is entered twice: as a VALASZTEK_SARANG choice, and as a multiplier keyed by
     * species code BK and the assortment name.
     */
    private void assortment(String name, double factor) {
        NamedText text = new NamedText();
        text.code = ChoiceType.VALASZTEK_SARANG.toString();
        text.text = name;
        fx.db.insertParameter(text);
        Measurement multiplier = new Measurement();
        multiplier.code = "BK";
        multiplier.name = name;
        multiplier.amount = factor;
        fx.db.insertMultiplier(multiplier);
    }

    @Test
    public void stackIsReclassifiedClosedStockedAndPrinted() {
        Long unit = fx.unit("SARANG", "FR-01/03");
        // A closed TERMELESBEVETELEZES receipt of 6.12 on the stack unit, from which the unit's
        // stock is rebuilt.
        StockMovement receipt = new StockMovement();
        receipt.orderId = unit;
        receipt.orderLine = 1;
        receipt.priority = 0;
        receipt.customerCode = ProductionOperation.TERMELESBEVETELEZES.toString();
        receipt.customerName = "BK";
        receipt.orderCode = "TUZIFA";
        receipt.quantityFrom = 200;
        receipt.quantityTo = 300;
        receipt.quantityUnit = 170;
        receipt.unitPrice = 6.12;
        fx.db.insertMovement(receipt);
        KeszletHelper.updateStockItems(";10;1010;", MovementFixture.LOCATION, unit, fx.app);

        Intent intent = new Intent(fx.app, KeszletmozgasDetailsActivity.class);
        intent.putExtra("search", "x");
        intent.putExtra("keszlethelyId", MovementFixture.LOCATION);
        intent.putExtra("befoglaloEgysegId", unit);
        // keszletmozgasId 0 opens the details screen for a new reclassification of the unit.
        intent.putExtra("keszletmozgasId", 0L);
        KeszletmozgasDetailsActivity details = Robolectric.buildActivity(KeszletmozgasDetailsActivity.class, intent).setup().get();
        ((TextView) details.findViewById(R.id.fafajAutoComplete)).setText("BK");

        // Another stack factor would change the volume: refused.
        ((TextView) details.findViewById(R.id.valasztekAutoComplete)).setText("KEREG");
        // With KEREG the close stops at a dialog carrying the reclassification refusal message.
        details.onBizonylatNyomtatasClick(null);
        assertEquals(details.getString(R.string.alert_atminosites_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((TextView) details.findViewById(R.id.valasztekAutoComplete)).setText("PAPIRFA");
        details.onBizonylatNyomtatasClick(null);
        MovementFixture.print();

        assertEquals(1, shadowOf(details).getResultCode());
        // The closed movement's id comes back in the result intent under keszletmozgasId.
        StockMovement out = fx.db.loadMovementById(shadowOf(details).getResultIntent().getLongExtra("keszletmozgasId", 0));
        assertEquals(Integer.valueOf(1), out.orderLine);
        // The outgoing movement takes the whole 6.12 stack as a negative quantity.
        assertEquals(-6.12, out.unitPrice, 1e-9);
        // Two movements share the new voucher number: the outgoing one and one other.
        assertEquals(2, fx.db.listMovementsByVoucherNumber(out.itemDescription).size());
        // The unit's stock is relabelled PAPIRFA at the unchanged 6.12, since the factor is the
        // same.
        ItemRecord stock = fx.db.findFirstByEnclosingUnit(unit);
        assertEquals("PAPIRFA", stock.label);
        assertEquals(6.12, stock.weight, 1e-9);
        String printed = fx.printed();
        assertTrue(printed, printed.contains(out.itemDescription));
        assertTrue(printed, printed.contains("BK - PAPIRFA"));
    }

    @Test
    public void itemWithNoPiecesOpensAtOnePiece() {
        StockMovement movement = new StockMovement();
        movement.orderId = fx.unit("CSOPORTOS", "FR-01/04");
        Long id = fx.db.insertMovement(movement);
        fx.db.insertMovementItem(new StockItem(null, id, 400, 30, 0, 0.0, null, null, "KTT", null, null));
        Intent intent = new Intent(fx.app, KeszletmozgasTetelAtminositActivity.class);
        intent.putExtra("keszletmozgasId", id);
        intent.putExtra("id", fx.db.listItemsByMovement(id).get(0).id);
        KeszletmozgasTetelAtminositActivity editor = Robolectric.buildActivity(KeszletmozgasTetelAtminositActivity.class, intent).setup().get();
        // A line stored with 0 pieces opens the editor's picker at 1.
        assertEquals(1, ((NumberPicker) editor.findViewById(R.id.npDb)).getValue());
    }
}
