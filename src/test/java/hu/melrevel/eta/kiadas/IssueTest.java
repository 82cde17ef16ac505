/*
 * Tests the issue form and its details screen on a MovementFixture database. Each test first
 * stores a closed receipt with receipt(), which also rebuilds the unit's stock. It then opens
 * KeszletmozgasKiadasaActivity with the customer, carrier, waybill and title fields filled in. The
 * cases are a stacked-wood sale stored as a negative movement that lowers stock and prints a
 * voucher, and a quantity above stock refused with a toast. A third case takes logs per diameter
 * on the details screen, capped at the stock, and drops untouched diameters when the issue is
 * closed.
 */
package hu.melrevel.eta.kiadas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.bevetelezes.MovementFixture;
import hu.melrevel.eta.keszlet.KeszletHelper;
import hu.melrevel.eta.model.StockItem;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.util.ProductionOperation;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Job 3 and 4: issue / sale from a unit's stock, the stock check, its details, the printed receipt. */
@RunWith(RobolectricTestRunner.class)
public class IssueTest {

    private MovementFixture fx;

    @Before
    public void setUp() throws Exception {
        fx = new MovementFixture();
    }

    /** A closed receipt, and the unit's stock rebuilt from it. */
    private Long receipt(Long unit, String species, String assortment, Integer length, Double quantity, int... diameterCounts) {
        StockMovement m = new StockMovement();
        m.orderId = unit;
        m.customerCode = ProductionOperation.TERMELESBEVETELEZES.toString();
        m.orderLine = 1;
        m.customerName = species;
        m.orderCode = assortment;
        m.quantityFrom = length;
        m.quantityTo = 100;
        m.quantityUnit = 170;
        m.projectCode = "Középátmérő";
        m.unitPrice = quantity;
        Long id = fx.db.insertMovement(m);
        // diameterCounts is read in pairs of diameter and count. For example 30, 3, 40, 2 stores
        // three 30 cm pieces and two 40 cm pieces; an odd-length array would throw on its last
        // pair.
        for (int i = 0; i < diameterCounts.length; i += 2) {
            fx.db.insertMovementItem(new StockItem(null, id, null, diameterCounts[i], diameterCounts[i + 1], 0d, 0d, null, species, null, null));
        }
        // Stock is rebuilt only after all items are stored, so the form that opens next sees the
        // receipt's quantity and counts.
        KeszletHelper.updateStockItems(";10;1010;", MovementFixture.LOCATION, unit, fx.app);
        return id;
    }

    /**
     * A movement id of 0 opens a new issue. A stored id reopens that issue, as the last test does
     * before closing it.
     */
    private KeszletmozgasKiadasaActivity form(Long unit, long movement) {
        Intent intent = new Intent(fx.app, KeszletmozgasKiadasaActivity.class);
        intent.putExtra("search", "x");
        intent.putExtra("keszlethelyId", MovementFixture.LOCATION);
        intent.putExtra("befoglaloEgysegId", unit);
        intent.putExtra("keszletmozgasId", movement);
        KeszletmozgasKiadasaActivity form = Robolectric.buildActivity(KeszletmozgasKiadasaActivity.class, intent).setup().get();
        ((TextView) form.findViewById(R.id.vevoAutoComplete)).setText("Fa Bt.");
        ((TextView) form.findViewById(R.id.szallito)).setText("Kovács");
        ((TextView) form.findViewById(R.id.szallitojegy)).setText("SZ-1");
        ((TextView) form.findViewById(R.id.jogcimAutoComplete)).setText("Értékesítés");
        return form;
    }

    @Test
    public void saleOfStackedWoodIsCheckedClosedAndPrinted() {
        Long unit = fx.unit("SARANG", "FR-01/04");
        receipt(unit, "BK", "TUZIFA", 600, 6.12);
        KeszletmozgasKiadasaActivity form = form(unit, 0);
        // The quantity field is prefilled with the unit's whole stock, 6.12.
        assertEquals("6.12", ((TextView) form.findViewById(R.id.mennyiseg)).getText().toString());
        ((TextView) form.findViewById(R.id.mennyiseg)).setText("4.08");
        assertEquals("400", ((TextView) form.findViewById(R.id.hosszusag)).getText().toString());
        form.onBizonylatNyomtatasClick(null);
        MovementFixture.print();

        // Printing ends the form with result code 3, while a plain save gives 2 (see the third
        // test).
        assertEquals(3, shadowOf(form).getResultCode());
        StockMovement sale = fx.db.loadMovementById(shadowOf(form).getResultIntent().getLongExtra("keszletmozgasId", 0));
        assertEquals(ProductionOperation.TERMELESKIADAS.toString(), sale.customerCode);
        assertEquals(Integer.valueOf(1), sale.orderLine);
        // An issue is stored as negative quantity and length. Stock left is 6.12 - 4.08 = 2.04.
        assertEquals(-4.08, sale.unitPrice, 1e-9);
        assertEquals(Integer.valueOf(-400), sale.quantityFrom);
        assertEquals("Fa Bt.", sale.extraFive);
        assertEquals(2.04, fx.db.findFirstByEnclosingUnit(unit).weight, 1e-9);

        String out = fx.printed();
        assertTrue(out, out.contains(sale.itemDescription));
        assertTrue(out, out.contains("Kiadás"));
        assertTrue(out, out.contains("BK - TUZIFA"));
        assertTrue(out, out.contains("4.08"));
        assertTrue(out, out.contains("Fa Bt."));
        assertTrue(out, out.contains("SZ-1"));
    }

    @Test
    public void moreThanTheStockIsRefused() {
        Long unit = fx.unit("SARANG", "FR-01/05");
        receipt(unit, "BK", "TUZIFA", 600, 6.12);
        KeszletmozgasKiadasaActivity form = form(unit, 0);
        ((TextView) form.findViewById(R.id.mennyiseg)).setText("7.00");
        // 7.00 exceeds the 6.12 in stock, so the form shows the shortage toast, stays open, leaves
        // stock unchanged and prints nothing.
        form.onBizonylatNyomtatasClick(null);
        MovementFixture.print();

        assertEquals(form.getString(R.string.nincsElegKeszlet), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertEquals(6.12, fx.db.findFirstByEnclosingUnit(unit).weight, 1e-9);
        assertEquals("", fx.printed());
    }

    @Test
    public void logsAreTakenOnTheDetailsUpToTheStock() {
        Long unit = fx.unit("CSOPORTOS", "FR-01/06");
        // A receipt of two diameters, three pieces of 30 cm and two of 40 cm, with quantity 0.
        receipt(unit, "KTT", "RONK", 400, 0.0, 30, 3, 40, 2);
        KeszletmozgasKiadasaActivity form = form(unit, 0);
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertEquals(2, shadowOf(form).getResultCode());
        long id = shadowOf(form).getResultIntent().getLongExtra("keszletmozgasId", 0);
        List<StockItem> items = fx.db.listItemsByMovement(id);
        assertEquals(2, items.size());

        Intent intent = new Intent(fx.app, KeszletmozgasDetailsActivity.class);
        intent.putExtra("keszletmozgasId", id);
        intent.putExtra("befoglaloEgysegId", unit);
        intent.putExtra("keszlethelyId", MovementFixture.LOCATION);
        KeszletmozgasDetailsActivity details = Robolectric.buildActivity(KeszletmozgasDetailsActivity.class, intent).setup().get();
        assertEquals(View.GONE, details.findViewById(R.id.ujTetel).getVisibility());
        // The test does not rely on item order and picks the 30 cm item by its diameter.
        StockItem d30 = items.get(0).diameter == 30 ? items.get(0) : items.get(1);
        View take = new View(details);
        take.setTag(d30.id);
        // Four takes against three pieces in stock: the count stops at -3 because taking is
        // bounded by the stock.
        for (int i = 0; i < 4; i++) {
            details.addHandler(take);
        }
        assertEquals(Integer.valueOf(-3), fx.db.findMovementItem(d30.id).count);
        // One removal moves the 30 cm count from -3 to -2. The movement totals follow: status -2
        // pieces, and quantity -0.566, which is two pieces of 0.283.
        details.removeHandler(take);
        StockMovement issue = fx.db.loadMovementById(id);
        assertEquals(Integer.valueOf(-2), issue.status);
        assertEquals(-0.566, issue.unitPrice, 1e-9);

        // The diameter none was taken of is dropped when the issue is closed.
        form(unit, id).onBizonylatNyomtatasClick(null);
        MovementFixture.print();
        assertEquals(1, fx.db.listItemsByMovement(id).size());
    }
}
