/*
 * Fills the volume calculator screen field by field and reads its result after the calculate menu
 * action. Before the screen opens, the test stores the factor and taper tables from
 * VolumeCalculatorTest, and registers species and assortment values as parameters. One activity
 * instance serves all three modes, so fields typed for an earlier mode stay set. The expected
 * values repeat the hand-worked figures in VolumeCalculatorTest.
 */
package hu.melrevel.eta.kobozo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.keszlet.StockFixture;
import hu.melrevel.eta.model.NamedText;
import hu.melrevel.eta.util.ChoiceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Job 6: the volume calculator per mode; incomplete input leaves the result empty. */
@RunWith(RobolectricTestRunner.class)
public class KobozoActivityTest {

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Runs the calculate action and returns whatever the result field then shows, an empty string
     * when no volume was produced.
     */
    private static String calculate(KobozoActivity calculator) {
        calculator.onOptionsItemSelected(new RoboMenuItem(R.id.action_szamol));
        return ((TextView) calculator.findViewById(R.id.mennyiseg)).getText().toString();
    }

    @Test
    public void volumePerMode() throws Exception {
        StockFixture fx = new StockFixture();
        VolumeCalculatorTest.tables(fx);
        // Each pair stores a value under the string of the named ChoiceType: BK and TUZIFA for
        // stacked wood, and TO for single logs.
        for (String[] p : new String[][]{{"FAFAJ_SARANG", "BK"}, {"VALASZTEK_SARANG", "TUZIFA"}, {"FAFAJ_EGYEDI", "TO"}}) {
            NamedText text = new NamedText();
            text.code = ChoiceType.valueOf(p[0]).toString();
            text.text = p[1];
            fx.db.insertParameter(text);
        }
        KobozoActivity calculator = Robolectric.buildActivity(KobozoActivity.class, fx.intent(KobozoActivity.class, 0L)).setup().get();

        type(calculator, R.id.befoegystipAutoComplete, "Sarang");
        type(calculator, R.id.fafajAutoComplete, "BK");
        type(calculator, R.id.valasztekAutoComplete, "TUZIFA");
        type(calculator, R.id.hosszusag, "213");
        type(calculator, R.id.szelesseg, "100");
        assertEquals("no height, no result", "", calculate(calculator));
        type(calculator, R.id.magassag, "150");
        // 2.13 x 1.00 x 1.50 = 3.195, x 0.6 factor = 1.917, shown as 1.92.
        assertEquals("1.92", calculate(calculator));

        type(calculator, R.id.befoegystipAutoComplete, "Egyedi");
        type(calculator, R.id.fafajAutoComplete, "TO");
        type(calculator, R.id.atmeroTipusAutoComplete, "Csúcsátmérő");
        type(calculator, R.id.atmero, "30");
        type(calculator, R.id.hosszusag, "400");
        // Top diameter 30 on a 4 m TO log uses the 0.01 taper, giving 0.323.
        assertEquals("0.323", calculate(calculator));

        type(calculator, R.id.befoegystipAutoComplete, "Apríték");
        type(calculator, R.id.hosszusag, "213");
        type(calculator, R.id.szelesseg, "110");
        type(calculator, R.id.magassag, "150");
        // Chips use no species factor: 2.13 x 1.10 x 1.50 = 3.5145, shown as 3.51.
        assertEquals("3.51", calculate(calculator));
    }
}
