/*
 * Checks VolumeCalculator against hand-worked numbers, using one stack factor row and one taper
 * row that tables() stores. tables() is shared with the calculator screen test. sizes() builds an
 * unsaved movement whose length, width and height fields hold cm values. The tests cover
 * stacked-wood and chip volumes with their rounding, including a preference that changes it. They
 * also cover single-log volumes by mid and top diameter, totals recomputed and stored from a
 * movement's items, and the inverse calls that return a length from a volume.
 */
package hu.melrevel.eta.kobozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import hu.melrevel.eta.keszlet.StockFixture;
import hu.melrevel.eta.model.ItemRecord;
import hu.melrevel.eta.model.Measurement;
import hu.melrevel.eta.model.Size;
import hu.melrevel.eta.model.StockItem;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.eta.util.ProductionOperation;
import hu.melrevel.eta.util.VolumeCalculator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each volume formula with numbers worked out by hand, its rounding per mode, and the inverse length calculations. */
@RunWith(RobolectricTestRunner.class)
public class VolumeCalculatorTest {

    private StockFixture fx;

    /** Stack factor 0.6 for BK/TUZIFA; taper 0.01 (12-30 cm) and 0.02 (30-50 cm) for TO. */
    static void tables(StockFixture fx) {
        Measurement factor = new Measurement();
        factor.code = "BK";
        factor.name = "TUZIFA";
        // The factor row is keyed by species in code and assortment in name, with the multiplier
        // in amount.
        factor.amount = 0.6;
        fx.db.insertMultiplier(factor);
        Size taper = new Size();
        taper.label = "TO";
        taper.minValue = 0.01;
        taper.maxValue = 0.02;
        taper.step = 0.03;
        fx.db.insertDamageRow(taper);
    }

    @Before
    public void setUp() throws Exception {
        fx = new StockFixture();
        tables(fx);
    }

    /**
     * Only the species, assortment and sizes are set. Length is an Integer so that the inverse
     * tests can leave it null.
     */
    private static StockMovement sizes(String species, String assortment, Integer length, int width, int height) {
        StockMovement m = new StockMovement();
        m.customerName = species;
        m.orderCode = assortment;
        m.quantityFrom = length;
        m.quantityTo = width;
        m.quantityUnit = height;
        return m;
    }

    @Test
    public void stackedWoodAndChips() {
        // 2.10 x 1.00 x 1.50 = 3.15 m3 x 0.6 = 1.89
        assertEquals(1.89, VolumeCalculator.calcCost(fx.app, sizes("BK", "TUZIFA", 210, 100, 150)), 1e-9);
        // 2.13 x 1.00 x 1.50 = 3.195 x 0.6 = 1.917, rounded to 2 places for SARANG
        assertEquals(1.92, VolumeCalculator.calcCost(fx.app, sizes("BK", "TUZIFA", 213, 100, 150)), 1e-9);
        // No factor row exists for BK/PAPIR, so the result is 0 rather than an error.
        assertEquals("no factor", 0.0, VolumeCalculator.calcCost(fx.app, sizes("BK", "PAPIR", 210, 100, 150)), 1e-9);
        // 2.13 x 1.10 x 1.50 = 3.5145, rounded to 2 places for APRITEK
        assertEquals(3.51, VolumeCalculator.calcApritekVolume(sizes(null, null, 213, 110, 150)), 1e-9);
        // With SARANG_P set to 1, stacked wood rounds to one decimal: 1.917 becomes 1.9.
        PreferenceManager.getDefaultSharedPreferences(fx.app).edit().putInt("SARANG_P", 1).commit();
        assertEquals(1.9, VolumeCalculator.calcCost(fx.app, sizes("BK", "TUZIFA", 213, 100, 150)), 1e-9);
    }

    @Test
    public void singleLogs() {
        // pi/4 x 0.30^2 x 4 = 0.28274 -> 0.283
        assertEquals(0.283, VolumeCalculator.calcGroupCost(fx.app, "Középátmérő", 30, 400, "TO"), 1e-9);
        // top 0.30, bottom 0.30 + 0.01 x 4 = 0.34: (0.070686 + 0.090792) / 2 x 4 = 0.32296 -> 0.323
        assertEquals(0.323, VolumeCalculator.calcGroupCost(fx.app, "Csúcsátmérő", 30, 400, "TO"), 1e-9);
        // 40 cm takes the 30-50 taper: bottom 0.40 + 0.02 x 4 = 0.48: (0.125664 + 0.180956) / 2 x 4 = 0.61324
        assertEquals(0.613, VolumeCalculator.calcGroupCost(fx.app, "Csúcsátmérő", 40, 400, "TO"), 1e-9);
        // BK has no taper row, so a top-diameter volume comes out as 0.
        assertEquals("no taper row", 0.0, VolumeCalculator.calcGroupCost(fx.app, "Csúcsátmérő", 30, 400, "BK"), 1e-9);
    }

    @Test
    public void movementTotals() {
        Long pile = fx.unit(ProcessingMode.CSOPORTOS, "FR-01/01");
        StockMovement group = fx.movement(pile, ProductionOperation.TERMELESBEVETELEZES, "TO", "RONK", 0, 0);
        fx.item(group, 30, 4, 0);
        fx.item(group, 40, 2, 0);
        // recalcRecord writes the totals back to the stored movement. The quantity goes to
        // unitPrice and the piece count, 4 + 2 = 6, goes to status.
        assertTrue(VolumeCalculator.recalcRecord(fx.app, group.id));
        // 0.283 x 4 + 0.503 x 2 (pi/4 x 0.16 x 4 = 0.50265)
        StockMovement stored = fx.db.loadMovementById(group.id);
        assertEquals(2.138, stored.unitPrice, 1e-9);
        assertEquals(6, (int) stored.status);

        Long logs = fx.unit(ProcessingMode.EGYEDI, "FR-01/02");
        StockMovement single = fx.movement(logs, ProductionOperation.TERMELESBEVETELEZES, "TO", "RONK", 0, 1);
        // One 500 cm log with a 35 cm mid diameter; the fixture's movement() sets mid diameter as
        // the measuring kind.
        fx.db.insertMovementItem(new StockItem(null, single.id, 500, 35, 1, 0.0, null, null, "TO", "B1", null));
        VolumeCalculator.recalcPieceCosts(fx.app, single.id);
        // pi/4 x 0.35^2 x 5 = 0.48106 -> 0.481
        assertEquals(0.481, fx.db.loadMovementById(single.id).unitPrice, 1e-9);
    }

    @Test
    public void lengthFromVolume() {
        // Length is null because it is the value being solved for.
        StockMovement stack = sizes("BK", "TUZIFA", null, 100, 150);
        stack.unitPrice = 1.89;
        // 1.89 / 0.6 / 1.00 / 1.50 = 2.10 m
        assertEquals(210, (int) VolumeCalculator.calcPieceCountForRecord(fx.app, stack));
        stack.unitPrice = 3.15;
        // Unlike calcPieceCountForRecord, this call applies no factor: 3.15 / 1.00 / 1.50 = 2.10
        // m.
        assertEquals(210, (int) VolumeCalculator.calcCountFromRecord(stack));
        // The batch record carries species, assortment, the volume 1.89 in its weight field, and
        // width 100 and height 150.
        ItemRecord stock = new ItemRecord(null, null, null, null, "BK", "TUZIFA", 1.89, null, null, null, null, 100, 150, null);
        assertEquals(210, (int) VolumeCalculator.calcCountForBatch(fx.app, stock));
        stock.weight = 3.15;
        // As with the movement, the simple variant uses no factor: 3.15 / 1.00 / 1.50 = 2.10 m.
        assertEquals(210, (int) VolumeCalculator.calcCountSimple(stock));
    }
}
