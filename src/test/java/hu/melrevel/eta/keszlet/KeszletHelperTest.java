/*
 * Exercises KeszletHelper's stock check and stock rebuild on fixture units of each processing
 * mode. check() loads the unit and returns the string resource of the refusal, or -1 when the
 * movement is accepted. Each refusal test changes one field of an issue at a time and puts the
 * previous one back, so the refusals show in the order the fields are tried. The last test
 * rebuilds stock from receipts and issues and reads the rows back per unit.
 */
package hu.melrevel.eta.keszlet;

import static org.junit.Assert.assertEquals;

import hu.melrevel.eta.R;
import hu.melrevel.eta.model.EnclosingUnit;
import hu.melrevel.eta.model.ItemRecord;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.eta.util.ProductionOperation;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stock check's refusals and the stock rebuilt from movements per mode. */
@RunWith(RobolectricTestRunner.class)
public class KeszletHelperTest {

    private StockFixture fx;

    @Before
    public void setUp() throws Exception {
        fx = new StockFixture();
    }

    private int check(Long unit, StockMovement movement) {
        EnclosingUnit b = fx.db.findEnclosingUnitById(unit);
        // A result of -1 means the movement fits the stock, and any other value is the message
        // resource for the refusal.
        return KeszletHelper.checkStockAvailability(fx.app, b, movement, false);
    }

    /** An issue being entered (state 0). */
    private StockMovement issue(Long unit, String species, String assortment, double quantity, int count) {
        // The quantity and count arguments are negative, because an issue takes stock away.
        StockMovement m = fx.movement(unit, ProductionOperation.TERMELESKIADAS, species, assortment, quantity, count);
        m.orderLine = 0;
        // The entry state is stored, so the database copy matches the object that is checked.
        fx.db.updateMovement(m);
        return m;
    }

    @Test
    public void stackedWoodRefusals() {
        Long stack = fx.unit(ProcessingMode.SARANG, "FR-01/01");
        fx.movement(stack, ProductionOperation.TERMELESBEVETELEZES, "BK", "TUZIFA", 1.8, 0);
        fx.stock(stack);
        StockMovement out = issue(stack, "BK", "TUZIFA", -2.0, 0);
        // The stock holds 1.8, so an issue of 2.0 is refused.
        assertEquals(R.string.nincsElegKeszlet, check(stack, out));
        out.unitPrice = -1.8;
        fx.db.updateMovement(out);
        // Once the issue is brought to 1.8 and stored, it fits exactly and passes.
        assertEquals(-1, check(stack, out));
        // From here the fields are changed only on the object, without storing, and the result
        // still changes, so the check reads them from the object it is given.
        out.orderCode = "PAPIR";
        assertEquals(R.string.nincsElegValasztek, check(stack, out));
        out.orderCode = "TUZIFA";
        out.customerName = "TO";
        assertEquals(R.string.nincsElegFafaj, check(stack, out));
        out.customerName = "BK";
        out.quantityTo = 120;
        // Width 120 is refused and 100 passes; height 160 is then refused.
        assertEquals(R.string.msg_parameter_szelesseg_hiba, check(stack, out));
        out.quantityTo = 100;
        out.quantityUnit = 160;
        assertEquals(R.string.msg_parameter_magassag_hiba, check(stack, out));
    }

    @Test
    public void logRefusals() {
        Long pile = fx.unit(ProcessingMode.CSOPORTOS, "FR-01/01");
        fx.item(fx.movement(pile, ProductionOperation.TERMELESBEVETELEZES, "KTT", "RONK", 0.848, 4), 30, 4, 0.848);
        fx.stock(pile);
        StockMovement out = issue(pile, null, "RONK", -0.636, -3);
        // The issue item takes 5 logs of diameter 30, but the stock has only 4.
        fx.item(out, 30, -5, -1.06);
        assertEquals(R.string.nincsElegKeszlet, check(pile, out));
        out.projectCode = "Csúcsátmérő";
        // A different diameter type from the stock's is refused before the piece count is checked.
        assertEquals(R.string.msg_atmerotipus_hiba, check(pile, out));
        out.customerCode = ProductionOperation.TERMELESATDOLGOZAS.toString();
        assertEquals("reprocessing skips the attribute checks", R.string.nincsElegKeszlet, check(pile, out));
        out.customerCode = ProductionOperation.TERMELESKIADAS.toString();
        out.projectCode = "Középátmérő";
        // A length of 500 is refused once the diameter type matches again.
        out.quantityFrom = 500;
        assertEquals(R.string.msg_hosszusag_hiba, check(pile, out));

        Long logs = fx.unit(ProcessingMode.EGYEDI, "FR-01/02");
        fx.item(fx.movement(logs, ProductionOperation.TERMELESBEVETELEZES, "TO", "RONK", 0.5, 1), 35, 1, 0.5);
        fx.stock(logs);
        StockMovement single = issue(logs, "TO", "RONK", -0.5, -1);
        single.projectCode = "Csúcsátmérő";
        // The single-log unit refuses a diameter type mismatch too.
        assertEquals(R.string.msg_atmerotipus_hiba, check(logs, single));
    }

    @Test
    public void stockRebuiltPerMode() {
        Long stack = fx.unit(ProcessingMode.SARANG, "FR-01/01");
        fx.movement(stack, ProductionOperation.TERMELESBEVETELEZES, "BK", "TUZIFA", 1.8, 0);
        fx.movement(stack, ProductionOperation.TERMELESKIADAS, "BK", "TUZIFA", -0.5, 0);
        fx.stock(stack);
        List<ItemRecord> rows = fx.db.findStockByParent(stack);
        assertEquals(1, rows.size());
        // One stock row remains: 1.8 in minus 0.5 out is 1.3, and it is tied to the fixture
        // organisation.
        assertEquals(1.3, rows.get(0).weight, 1e-9);
        assertEquals(StockFixture.ORG, rows.get(0).unit);

        Long pile = fx.unit(ProcessingMode.CSOPORTOS, "FR-01/02");
        StockMovement in = fx.movement(pile, ProductionOperation.TERMELESBEVETELEZES, "KTT", "RONK", 1.35, 6);
        fx.item(in, 30, 4, 0.848);
        fx.item(in, 40, 2, 0.502);
        fx.item(fx.movement(pile, ProductionOperation.TERMELESKIADAS, "KTT", "RONK", -0.212, -1), 30, -1, -0.212);
        fx.stock(pile);
        rows = fx.db.findStockByParent(pile);
        assertEquals(2, rows.size());
        for (ItemRecord row : rows) {
            // In these rows count holds the diameter and total holds the pieces. Diameter 30 keeps
            // 4 - 1 = 3 pieces, and diameter 40 keeps 2.
            assertEquals(row.count == 30 ? 3 : 2, (int) row.total);
        }

        Long logs = fx.unit(ProcessingMode.EGYEDI, "FR-01/03");
        fx.item(fx.movement(logs, ProductionOperation.TERMELESBEVETELEZES, "TO", "RONK", 1.0, 2), 35, 2, 0.5);
        fx.stock(logs);
        rows = fx.db.findStockByParent(logs);
        // A single-log unit gets one row per piece, so two pieces of diameter 35 give two rows of
        // 1 each.
        assertEquals("one row per piece", 2, rows.size());
        assertEquals(1, (int) rows.get(1).total);
    }
}
