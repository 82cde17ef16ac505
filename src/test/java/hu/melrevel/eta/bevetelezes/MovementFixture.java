/*
 * Builds a fresh database and device state for the movement screens. It drops any helper singleton
 * left by an earlier test, writes the preferences the forms read, then inserts one stock location,
 * two organisations, the choice lists, titles, a multiplier and a partner. It also pairs a fake
 * Bluetooth printer and keeps every byte written to it. Helpers then add units, closed receipts
 * and single-log units, and the static methods press buttons on the newest dialog.
 */
package hu.melrevel.eta.bevetelezes;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import hu.melrevel.eta.keszlet.KeszletHelper;
import hu.melrevel.eta.model.EnclosingUnit;
import hu.melrevel.eta.model.ForestArea;
import hu.melrevel.eta.model.LoginCredentials;
import hu.melrevel.eta.model.Measurement;
import hu.melrevel.eta.model.NamedText;
import hu.melrevel.eta.model.Organisation;
import hu.melrevel.eta.model.StockItem;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.model.StringPair;
import hu.melrevel.eta.util.ChoiceType;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.eta.util.ProductionOperation;
import hu.melrevel.eta.util.VolumeCalculator;

import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.UUID;

import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A fresh database with one stock location (501), the lists the movement forms check against, the
 * voucher counter, and a paired printer whose output is kept.
 */
public class MovementFixture {

    /**
     * Every unit the fixture creates lives in this location, and the screen intents pass it as
     * keszlethelyId.
     */
    public static final Long LOCATION = 501L;

    public final Application app = RuntimeEnvironment.getApplication();
    public final EtaDatabaseHelper db;
    /**
     * Collects the printer's output across the whole test; printed() decodes it.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    public MovementFixture() throws Exception {
        // The helper keeps a static singleton, so it is closed and cleared through reflection to
        // make getInstance below build a new one rather than reuse an earlier test's database.
        Field instance = EtaDatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((EtaDatabaseHelper) instance.get(null)).close();
        }
        instance.set(null, null);
        // etaBizPref supplies the "ETA7" voucher prefix, and etaBizSorsz holds the last issued
        // number, so the next voucher ends in 00042. The printer key holds the same address as the
        // paired device below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_lock", false)
                .putString("etaBizPref", "ETA7").putString("etaBizSorsz", "41").putString("fullname", "Teszt Elek")
                .putString("bluetoothPrinterNameKey", "00:11:22:33:44:55").commit();
        db = EtaDatabaseHelper.getInstance(app);
        // The location's organisation path ";10;1010;" names the two organisations inserted next,
        // so stock can be found by either code.
        db.insertLocation(new ForestArea(LOCATION, "FR-01", 1.0, "K", 17.0, 17.1, 47.0, 47.1, 17.05, 47.05, null,
                "Felső rakodó", ";10;1010;", "12A", 1, null));
        db.insertOrganisation(new Organisation("10", "Zrt.", 0));
        db.insertOrganisation(new Organisation("1010", "Felsőerdei Erdészet", 1));
        // The choice lists hold BK and TUZIFA for stacked wood and KTT and RONK for grouped logs,
        // which are the values the tests type into the forms.
        param(ChoiceType.FAFAJ_SARANG, "BK");
        param(ChoiceType.VALASZTEK_SARANG, "TUZIFA");
        param(ChoiceType.FAFAJ_CSOPORTOS, "KTT");
        param(ChoiceType.VALASZTEK_MAGLYA, "RONK");
        title("TERMELESBEVETELEZES", "Saját termelés");
        title("TERMELESKIADAS", "Értékesítés");
        // Multiplier 0.6 is tied to species BK and assortment TUZIFA, the pair used by the
        // stacked-wood receipts.
        Measurement factor = new Measurement();
        factor.code = "BK";
        factor.name = "TUZIFA";
        factor.amount = 0.6;
        db.insertMultiplier(factor);
        db.insertPartner(new LoginCredentials("P1", "Erdő Kft."));

        // The connect permission is granted before the adapter is used, and the printer's address
        // is the one stored in the preferences.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
        // PipedOutputStream fails when it has no connected sink, so both write overloads are
        // overridden to append to the buffer instead. Both single-byte and bulk writes then land
        // in the same buffer.
        shadowOf(socket).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(int b) {
                printed.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                printed.write(b, off, len);
            }
        });
    }

    private void param(ChoiceType type, String name) {
        NamedText text = new NamedText();
        text.code = type.toString();
        text.text = name;
        db.insertParameter(text);
    }

    private void title(String operation, String name) {
        StringPair pair = new StringPair();
        pair.key = operation;
        pair.value = name;
        db.insertTitle(pair);
    }

    /**
     * Inserts a unit of the given mode and name into the fixture location and returns its new id.
     */
    public Long unit(String mode, String name) {
        return db.insertEnclosingUnit(new EnclosingUnit(null, LOCATION, mode, name, 17.05, 47.05, 1, null, 1));
    }

    /** A closed receipt of KTT RONK logs (Középátmérő) into the unit, of the given length; the items are the caller's. */
    public Long closedReceipt(Long unit, Integer length) {
        StockMovement receipt = new StockMovement();
        // orderLine 1 marks the receipt as closed, while a movement still being entered has 0.
        receipt.orderId = unit;
        receipt.orderLine = 1;
        receipt.priority = 0;
        receipt.customerCode = ProductionOperation.TERMELESBEVETELEZES.toString();
        receipt.customerName = "KTT";
        receipt.orderCode = "RONK";
        receipt.projectCode = "Középátmérő";
        // quantityFrom carries the length, as in the receipt opened by the navigator, where it is
        // 400.
        receipt.quantityFrom = length;
        return db.insertMovement(receipt);
    }

    /** A single-log unit holding the closed receipt's logs, each {diameter, length} with its own internal id. */
    public Long logs(String name, int[]... logs) {
        Long unit = unit("EGYEDI", name);
        Long id = closedReceipt(unit, null);
        for (int[] log : logs) {
            // Each log is {diameter, length}: log[1] is passed as the length and log[0] as the
            // diameter, and the internal id is built from the diameter, so {30, 400} becomes
            // "L-30".
            db.insertMovementItem(new StockItem(null, id, log[1], log[0], 1, 0.0, null, null, "KTT", "L-" + log[0], null));
        }
        // Costs are recalculated and the unit's stock rebuilt only once, after every log of the
        // receipt has been inserted.
        VolumeCalculator.recalcPieceCosts(app, id);
        KeszletHelper.updateStockItems(";10;1010;", LOCATION, unit, app);
        return unit;
    }

    /** What went to the printer, as the printer reads it. */
    public String printed() {
        // The printer reads ISO-8859-2, which holds Hungarian letters such as ő, so "Erdő Kft." is
        // found in the decoded text.
        return new String(printed.toByteArray(), Charset.forName("ISO-8859-2"));
    }

    /** Presses the given button of the newest dialog. */
    public static void press(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        // Clicks post their work to the main looper, so it is idled before the caller checks the
        // database or the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Printing is confirmed with the newest dialog's positive button.
     */
    public static void print() {
        press(DialogInterface.BUTTON_POSITIVE);
    }
}
