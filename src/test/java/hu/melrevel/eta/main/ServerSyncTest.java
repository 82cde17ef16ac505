/*
 * Tests the sync menu action against a local EtaServer that serves data from stubs/data on a free
 * port; the connection settings are written to the default preferences. setUp stores one new
 * enclosing unit on place 101 and one receipt movement that points to it through orderId.
 * roundTrip checks that the server received the receipt and that the local rows and list were
 * updated from the answer. serverError and noConnection check which toast appears and that the
 * local pending state stays as it was. The sync helper waits for the first toast as the sign that
 * the sync has finished. A further test feeds JsonMapper records that lack fields.
 */
package hu.melrevel.eta.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.model.EnclosingUnit;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.eta.util.JsonMapper;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.EtaServer;

/** Sync from the main menu against the stand-in server: round trip, server error, no connection. */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {

    /**
     * Stored as the receipt's itemDescription and later found with loadMovementByVoucherNumber;
     * roundTrip looks for only the part before the slash in the server state.
     */
    private static final String VOUCHER = "0001ABC202402011200/00010";

    private Application app;
    private EtaServer server;
    private EtaDatabaseHelper db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, which getPort reads back.
        server = EtaServer.start(0, new File("stubs/data"));
        prefs("erdesz1", "8c04374000f7d19c1c925b1929eb248c", server.getPort());
        db = EtaDatabaseHelper.getInstance(app);
        // The unit and movement tables are made before the inserts below.
        db.createEnclosingUnitTable();
        db.recreateMovementTable();
        // a new unit on place 101 with one closed, unsynced receipt
        EnclosingUnit unit = new EnclosingUnit(null, 101L, "SARANG", "Felső rakodó/03", 17.002, 47.0015, 1, null, 1);
        StockMovement receipt = new StockMovement();
        // The receipt points to the unit through the id that insertEnclosingUnit returns. The unit
        // is stored as modified: serverError still finds one modified unit after a failed sync,
        // and roundTrip expects modified to be 0 after a successful one.
        receipt.orderId = db.insertEnclosingUnit(unit);
        receipt.customerCode = "TERMELESBEVETELEZES";
        receipt.itemDescription = VOUCHER;
        receipt.customerName = "B";
        receipt.orderCode = "TŰZIFA";
        receipt.quantityFrom = 100;
        receipt.quantityTo = 100;
        receipt.quantityUnit = 100;
        receipt.unitPrice = 1.0;
        receipt.orderLine = 1;
        // Priority 0 is the state before sync: roundTrip expects 1 afterwards, and noConnection
        // expects it to stay 0.
        receipt.priority = 0;
        db.insertMovement(receipt);
    }

    @After
    public void tearDown() {
        // Stopping the server after each test frees its port.
        server.stop();
    }

    private void prefs(String user, String password, int port) {
        // commit writes synchronously, so MainActivity reads these values when it is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_lock", false)
                .putString("serverHost", "127.0.0.1").putString("serverPort", Integer.toString(port))
                .putString("userName", user).putString("password", password).commit();
    }

    /**
     * Clicks sync, then polls for up to 30 seconds, sleeping 20 ms and idling the main looper each
     * time so that results posted from background work are delivered. The first toast ends the
     * wait; if no toast comes, the activity is returned anyway and the toast assertions fail.
     */
    private MainActivity sync() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_sync);
        long end = System.currentTimeMillis() + 30000;
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void roundTrip() throws Exception {
        MainActivity activity = sync();
        assertEquals(app.getString(R.string.syncSuccess), ShadowToast.getTextOfLatestToast());
        assertTrue(server.stateJson().contains("0001ABC202402011200"));

        StockMovement receipt = db.loadMovementByVoucherNumber(VOUCHER);
        assertEquals(Integer.valueOf(1), receipt.orderLine);
        assertEquals(Integer.valueOf(1), receipt.priority);
        EnclosingUnit unit = db.findEnclosingUnitById(receipt.orderId);
        assertEquals("Felső rakodó/03", unit.identifier);
        assertEquals(Integer.valueOf(0), unit.modified);
        // Three units on place 101 where setUp stored one, so the others came in from the server
        // answer.
        assertEquals(3, db.findEnclosingUnitsByLocation(101L).size());
        assertEquals(4, db.listOrganisations().size());
        assertEquals(1, db.findWorkSheets(101L, null, null, "SARANG").size());
        assertTrue(db.existsStockByLocation(101L));

        // Idles again so that the list refresh posted after the sync has run before the adapter
        // count is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.mainList);
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void incompleteServerRecords() throws Exception {
        // a parameter answer without one rounding key keeps every stored setting
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("SARANG_P", 2).commit();
        // The answer carries only kerekitesSarang, yet SARANG_P stays at 2.
        JsonMapper.saveRoundingSettings(new JSONObject("{\"kerekitesSarang\":3}"));
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("SARANG_P", 0));
        // a movement of no known type is left out
        assertNull(JsonMapper.parseWoodRecord(new JSONObject("{\"tipus\":\"LELTAR\"}")));
        // An object with no fields also gives null.
        assertNull(JsonMapper.parseWoodRecord(new JSONObject("{}")));
    }

    @Test
    public void serverError() throws Exception {
        // A wrong password still reaches the server, so the toast must be neither the success
        // message nor the connection error, and the unit stays modified.
        prefs("erdesz1", "wrong", server.getPort());
        sync();
        String message = ShadowToast.getTextOfLatestToast();
        assertNotNull(message);
        assertTrue(!message.equals(app.getString(R.string.syncSuccess)) && !message.equals(app.getString(R.string.connectionError)));
        assertEquals(1, db.findModifiedEnclosingUnits().size());
    }

    @Test
    public void noConnection() throws Exception {
        // Binds a free port and then closes it, so the sync connects to a port where nothing
        // listens.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        prefs("erdesz1", "8c04374000f7d19c1c925b1929eb248c", closed.getLocalPort());
        closed.close();
        sync();
        assertEquals(app.getString(R.string.connectionError), ShadowToast.getTextOfLatestToast());
        // The receipt's priority is still 0, so it stays marked as unsynced.
        assertEquals(Integer.valueOf(0), db.loadMovementByVoucherNumber(VOUCHER).priority);
    }
}
