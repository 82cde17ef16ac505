/*
 * Builds a fresh Robolectric database for the stock tests and gives helpers that store data
 * through the same helper calls the app uses. The constructor resets the helper's static instance,
 * writes the lock preference, and then stores one location and its organisation. Tests add units,
 * closed movements and their items, then call stock() to rebuild the unit's stock rows before
 * opening a screen. intent() fills the extras the location screens read. started() runs pending
 * main-thread work and then takes the next screen the activity started.
 */
package hu.melrevel.eta.keszlet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import hu.melrevel.eta.model.EnclosingUnit;
import hu.melrevel.eta.model.ForestArea;
import hu.melrevel.eta.model.Organisation;
import hu.melrevel.eta.model.StockItem;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.eta.util.ProductionOperation;

import java.lang.reflect.Field;

/** A fresh database with one editable stock location; units, movements and items stored as the app stores them. */
public class StockFixture {

    public static final Long LOCATION = 701L;
    /**
     * Delimited organisation path that stock() passes to updateStockItems; its last part, 1010,
     * matches the organisation stored in the constructor.
     */
    public static final String ORG = ";10;1010;";

    public final Application app = RuntimeEnvironment.getApplication();
    public final EtaDatabaseHelper db;
    private int voucher;

    public StockFixture() throws Exception {
        // Setting the static instance field to null makes getInstance below create a helper for
        // this test's application instead of returning one held from an earlier test.
        Field instance = EtaDatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The value is committed synchronously, so it is already stored before the helper and any
        // screen read preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_lock", false).commit();
        db = EtaDatabaseHelper.getInstance(app);
        db.insertLocation(new ForestArea(LOCATION, "FR-01", 1.0, "K", 17.0, 17.1, 47.0, 47.1, 17.05, 47.05, null,
                "Felső rakodó", ORG, "12A", 1, null));
        db.insertOrganisation(new Organisation("1010", "Felsőerdei Erdészet", 1));
    }

    public Long unit(ProcessingMode mode, String name) {
        return db.insertEnclosingUnit(new EnclosingUnit(null, LOCATION, mode.toString(), name, 17.05, 47.05, 1, null, 1));
    }

    /** A closed (state 1), unsynced movement 400 x 100 x 150 cm by mid diameter, with its own voucher number. */
    public StockMovement movement(Long unit, ProductionOperation operation, String species, String assortment, double quantity, int count) {
        StockMovement m = new StockMovement();
        // The model's fields carry movement data under other names: orderId holds the unit,
        // customerCode the operation, customerName the species, orderCode the assortment,
        // unitPrice the quantity and status the piece count.
        m.orderId = unit;
        m.customerCode = operation.toString();
        m.customerName = species;
        m.orderCode = assortment;
        m.unitPrice = quantity;
        m.status = count;
        m.orderLine = 1;
        m.priority = 0;
        m.partNumber = "202401151030";
        m.documentNumber = "202401151045";
        // The pre-increment numbers a fixture's movements ETA7-1, ETA7-2 and so on. The counter
        // belongs to the fixture instance, so each new fixture starts again at 1.
        m.itemDescription = "ETA7-" + (++voucher);
        m.storageCode = "12A";
        m.projectCode = "Középátmérő";
        // Length, width and height in cm, matching the 400 x 100 x 150 in the method comment.
        m.quantityFrom = 400;
        m.quantityTo = 100;
        m.quantityUnit = 150;
        // The generated id is written back onto the movement so that item() can link rows to it.
        m.id = db.insertMovement(m);
        return m;
    }

    public void item(StockMovement m, int diameter, int count, double quantity) {
        // Every item gets length 400 and copies its species from the movement's customerName
        // field.
        db.insertMovementItem(new StockItem(null, m.id, 400, diameter, count, quantity, null, null, m.customerName, null, null));
    }

    /** Rebuilds the unit's stock rows from its movements. */
    public void stock(Long unit) {
        KeszletHelper.updateStockItems(ORG, LOCATION, unit, app);
    }

    /**
     * Unit 0L is what the tests pass when they open a location-level page rather than one unit.
     */
    public Intent intent(Class<? extends Activity> screen, Long unit) {
        Intent intent = new Intent(app, screen);
        intent.putExtra("search", "x&null");
        intent.putExtra("keszlethelyId", LOCATION);
        intent.putExtra("befoglaloEgysegId", unit);
        return intent;
    }

    /** The screen the activity started last, or null. */
    public static Intent started(Activity activity) {
        // Idling the main looper first runs any posted click work. getNextStartedActivity consumes
        // the entry it returns, so a second call gives the next started screen or null.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }
}
