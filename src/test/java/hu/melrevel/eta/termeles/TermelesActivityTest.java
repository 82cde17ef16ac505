/*
 * Builds the production report from stock movements on two units with different storage codes and
 * reads the first child line of each group. Receipts of the same origin are summed into one line,
 * while the issue on the first unit must not change its total.
 */
package hu.melrevel.eta.termeles;

import static org.junit.Assert.assertEquals;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.keszlet.StockFixture;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.eta.util.ProductionOperation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 5: receipt quantities per origin and species; issues are left out. */
@RunWith(RobolectricTestRunner.class)
public class TermelesActivityTest {

    /**
     * Inflating against a real parent lets the row's layout parameters resolve; only the text of
     * line1 is read.
     */
    private static String line(ExpandableListAdapter adapter, int group, int child, FrameLayout parent) {
        return ((TextView) adapter.getChildView(group, child, false, null, parent).findViewById(R.id.line1)).getText().toString();
    }

    @Test
    public void receiptsPerOriginAndSpecies() throws Exception {
        StockFixture fx = new StockFixture();
        Long stack = fx.unit(ProcessingMode.SARANG, "FR-01/01");
        fx.movement(stack, ProductionOperation.TERMELESBEVETELEZES, "BK", "TUZIFA", 1.8, 0);
        fx.movement(stack, ProductionOperation.TERMELESBEVETELEZES, "BK", "TUZIFA", 1.2, 0);
        // An issue of -0.5 on the same unit; if it were counted, the BK line would read 2.500
        // instead of 3.000.
        fx.movement(stack, ProductionOperation.TERMELESKIADAS, "BK", "TUZIFA", -0.5, 0);
        Long pile = fx.unit(ProcessingMode.CSOPORTOS, "FR-01/02");
        StockMovement logs = fx.movement(pile, ProductionOperation.TERMELESBEVETELEZES, "KTT", "RONK", 1.35, 6);
        // Gives the second unit's receipt the storage code 14B, so the report has two groups.
        logs.storageCode = "14B";
        fx.db.updateMovement(logs);
        fx.item(logs, 30, 4, 0.848);
        fx.item(logs, 40, 2, 0.502);

        TermelesActivity report = Robolectric.buildActivity(TermelesActivity.class,
                fx.intent(TermelesActivity.class, 0L)).setup().get();
        ExpandableListAdapter adapter = ((ExpandableListView) report.findViewById(R.id.termelesList)).getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        FrameLayout parent = new FrameLayout(report);
        // Group order is not fixed, so the index of the 12A group is found by its key and the
        // other group is 1 - first.
        int first = "12A".equals(adapter.getGroup(0)) ? 0 : 1;
        assertEquals(1, adapter.getChildrenCount(first));
        // The two BK receipts 1.8 + 1.2 make one line of 3.000 m3, printed with three decimals.
        assertEquals("BK - 3.000 m3", line(adapter, first, 0, parent));
        assertEquals("KTT - 1.350 m3", line(adapter, 1 - first, 0, parent));
    }
}
