/*
 * Drives the receipt form on stacked-wood units and checks what closing it does. Closing sets the
 * closed state and stamps a voucher number from the preference counter, then fills the unit's
 * stock and prints a voucher read back through the fixture's printer buffer. Other tests cover a
 * printer that fails mid-job, a work sheet that pre-fills a new receipt through a chooser, the
 * voucher counter on its own, and a unit's individual id surviving a save. A new fixture is built
 * before each test.
 */
package hu.melrevel.eta.bevetelezes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.database.StockMovementDao;
import hu.melrevel.eta.model.EnclosingUnit;
import hu.melrevel.eta.model.Receipt;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.print.BluetoothPrinter;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1 and 4: receipt from production, its close and voucher number, the stock, the printed receipt. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptTest {

    private MovementFixture fx;

    @Before
    public void setUp() throws Exception {
        fx = new MovementFixture();
    }

    /**
     * Builds the extras every movement screen reads. A movement id of 0 opens the form for a new
     * movement.
     */
    static Intent intent(MovementFixture fx, Class<? extends Activity> screen, Long unit, long movement) {
        Intent intent = new Intent(fx.app, screen);
        intent.putExtra("search", "x");
        intent.putExtra("keszlethelyId", MovementFixture.LOCATION);
        intent.putExtra("befoglaloEgysegId", unit);
        intent.putExtra("keszletmozgasId", movement);
        return intent;
    }

    /**
     * Sets the text directly, so the autocomplete dropdown is never involved; the form checks the
     * typed text against its lists.
     */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** A stacked-wood receipt of BK TUZIFA from production, as the form accepts it. */
    static void fillStackReceipt(Activity form) {
        // These values are the ones the fixture put into its lists, titles and partners.
        type(form, R.id.jogcimAutoComplete, "Saját termelés");
        type(form, R.id.fafajAutoComplete, "BK");
        type(form, R.id.valasztekAutoComplete, "TUZIFA");
        type(form, R.id.hmodAutoComplete, "TRV");
        type(form, R.id.elsodlegesAutoComplete, "Erdő Kft.");
    }

    @Test
    public void stackedWoodReceiptIsClosedNumberedStockedAndPrinted() {
        Long unit = fx.unit("SARANG", "FR-01/01");
        KeszletmozgasFelveteleActivity form = Robolectric.buildActivity(KeszletmozgasFelveteleActivity.class,
                intent(fx, KeszletmozgasFelveteleActivity.class, unit, 0)).setup().get();
        fillStackReceipt(form);
        form.onBizonylatNyomtatasClick(null);
        // Printing both closes the receipt and sends the voucher to the fixture's printer.
        MovementFixture.print();

        // The new id travels back (stockMovementId); the entry stamp sits in felveteldatum, the parent
        // link (keszletmozgasid) stays empty.
        assertEquals(3, shadowOf(form).getResultCode());
        StockMovement receipt = fx.db.loadMovementById(shadowOf(form).getResultIntent().getLongExtra("keszletmozgasId", 0));
        // orderLine 1 is the closed state.
        assertEquals(Integer.valueOf(1), receipt.orderLine);
        // The counter stored 41, so the first voucher issued ends in /00042 after the ETA7 prefix
        // and twelve digits.
        assertTrue(receipt.itemDescription, receipt.itemDescription.matches("ETA7\\d{12}/00042"));
        assertTrue(receipt.partNumber, receipt.partNumber.matches("\\d{12}"));
        assertEquals(Long.valueOf(0), receipt.createdAt);
        assertEquals(6.12, receipt.unitPrice, 1e-9);
        // The unit's stock row takes the same quantity as the receipt.
        assertEquals(6.12, fx.db.findFirstByEnclosingUnit(unit).weight, 1e-9);

        String out = fx.printed();
        assertTrue(out, out.contains(receipt.itemDescription));
        // Species and assortment are printed as a "BK - TUZIFA" pair.
        assertTrue(out, out.contains("BK - TUZIFA"));
        assertTrue(out, out.contains("6.12"));
        assertTrue(out, out.contains("Erdő Kft."));
    }

    @Test
    public void printerFailingMidJobIsReleased() throws Exception {
        // The socket is built for the same address and service UUID as in the fixture, and its
        // output stream is replaced with one whose bulk write throws.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
        shadowOf(socket).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                throw new IOException("printer switched off");
            }
        });
        try {
            BluetoothPrinter.print(fx.app, "MINTA");
            fail();
        } catch (IOException e) {
            // After the write fails, the exception reaches the caller and the socket is no longer
            // connected.
            assertFalse(socket.isConnected());
        }
    }

    @Test
    public void chosenWorkSheetFillsTheNewReceipt() {
        Long unit = fx.unit("SARANG", "FR-01/02");
        // A work sheet for this location and stacked mode makes the new form open a chooser dialog
        // before anything else.
        fx.db.insertWorkSheet(new Receipt(null, "12A", "VV", "BK", 20.0, "TUZIFA", 77L, "MV-9", MovementFixture.LOCATION, "BK", "SARANG"));
        KeszletmozgasFelveteleActivity chooser = Robolectric.buildActivity(KeszletmozgasFelveteleActivity.class,
                intent(fx, KeszletmozgasFelveteleActivity.class, unit, 0)).setup().get();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        Intent next = shadowOf(chooser).getNextStartedActivity();
        // In a fresh database the single work sheet gets id 1, which is passed on as muvlapid.
        assertEquals(1L, next.getLongExtra("muvlapid", 0));
        // The chooser finishes and hands its caller's result on to the form it starts, so the
        // form's result goes to the original caller.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(chooser.isFinishing());
        KeszletmozgasFelveteleActivity form = Robolectric.buildActivity(KeszletmozgasFelveteleActivity.class, next).setup().get();
        assertEquals("VV", ((TextView) form.findViewById(R.id.hmodAutoComplete)).getText().toString());
        assertEquals("BK", ((TextView) form.findViewById(R.id.fafajAutoComplete)).getText().toString());
        assertEquals("TUZIFA", ((TextView) form.findViewById(R.id.valasztekAutoComplete)).getText().toString());
    }

    @Test
    public void voucherNumbersFollowTheCounter() {
        // The DAO's static method and the helper method both advance the same counter: 41 becomes
        // 42 and then 43.
        String first = StockMovementDao.nextVoucherNumber(fx.db.getWritableDatabase());
        String second = fx.db.nextVoucherNumber();
        assertTrue(first, first.matches("ETA7\\d{12}/00042"));
        assertTrue(second, second.endsWith("/00043"));
        // The preference keeps the last issued number as text, "43".
        assertEquals("43", PreferenceManager.getDefaultSharedPreferences(fx.app).getString("etaBizSorsz", ""));
    }

    @Test
    public void receiptKeepsTheUnitsIndividualId() {
        // This unit is built with the individual id E-7.
        Long unit = fx.db.insertEnclosingUnit(new EnclosingUnit(null, MovementFixture.LOCATION, "SARANG", "FR-01/04", 17.05, 47.05, 1, "E-7", 1));
        KeszletmozgasFelveteleActivity form = Robolectric.buildActivity(KeszletmozgasFelveteleActivity.class,
                intent(fx, KeszletmozgasFelveteleActivity.class, unit, 0)).setup().get();
        fillStackReceipt(form);
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertEquals(3, shadowOf(form).getResultCode());
        // Saving the receipt leaves the unit's individual id unchanged.
        assertEquals("E-7", fx.db.findEnclosingUnitById(unit).uniqueCode);
    }
}
