/*
 * Robolectric tests of the main menu screen, run against a location table that setUp fills with
 * three places and two organisations. They check what the list shows after a text search, the
 * nearness filter and an organisation filter. Between screens, the search state travels as one
 * string extra of the form text&organisation, with "null" meaning no organisation is chosen. The
 * other tests click each menu item and check which screen starts, including the stock item that
 * asks for an organisation first and the lock item that ends at login. A last test checks that
 * each settings header opens its own fragment.
 */
package hu.melrevel.eta.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.about.AboutActivity;
import hu.melrevel.eta.keszlet.KeszletActivity;
import hu.melrevel.eta.keszlethely.KeszlethelyDetailsActivity;
import hu.melrevel.eta.kobozo.KobozoActivity;
import hu.melrevel.eta.login.AppLock;
import hu.melrevel.eta.login.LoginActivity;
import hu.melrevel.eta.map.MapActivity;
import hu.melrevel.eta.model.ForestArea;
import hu.melrevel.eta.model.Organisation;
import hu.melrevel.eta.settings.SettingsActivity;
import hu.melrevel.eta.termeles.TermelesActivity;
import hu.melrevel.eta.util.EtaDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The main menu: location list and filters, organisation filter, entries, settings host. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The preference is written with commit, which writes synchronously, so it is stored
        // before any activity is built; the entries test later expects the lock item to lock the
        // app again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_lock", false).commit();
        EtaDatabaseHelper db = EtaDatabaseHelper.getInstance(app);
        // Recreating the location table keeps the counts exact: locationList expects three rows
        // and no more.
        db.recreateLocationTable();
        db.createOrganisationTable();
        // The organisation path puts the first two places under 1010 and the third under 1020,
        // which the organisation filter relies on; place 101 also lies next to the GPS fix used in
        // locationList.
        db.insertLocation(place(101L, "FR-01", "Felső rakodó", ";10;1010;", 47.0015, 17.002));
        db.insertLocation(place(102L, "AR-01", "Alsó rakodó", ";10;1010;", 46.8, 17.5));
        db.insertLocation(place(103L, "TM-07", "Tő mellett", ";10;1020;", 46.5, 18.0));
        // The organisation filter test taps row 1 and gets "1010", so that organisation is listed
        // second.
        db.insertOrganisation(new Organisation("10", "Zrt.", 0));
        db.insertOrganisation(new Organisation("1010", "Felsőerdei Erdészet", 1));
    }

    /**
     * Builds a place with a box 0.001 degrees wide on each side of the given point, given as west,
     * east, south, north and then the centre; for example, latitude 47.0015 gives a box from
     * 47.0005 to 47.0025.
     */
    private static ForestArea place(Long id, String code, String name, String org, double lat, double lon) {
        return new ForestArea(id, code, 1.0, "K", lon - 0.001, lon + 0.001, lat - 0.001, lat + 0.001, lon, lat,
                null, name, org, null, 1, null);
    }

    private static List<String> names(MainActivity activity) {
        // Idles the main looper first, so work the activity posted after a text change, a fix or a
        // result has run before the adapter is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.mainList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((ForestArea) list.getAdapter().getItem(i)).name);
        }
        return names;
    }

    @Test
    public void locationList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(3, names(activity).size());
        // The count label reads "<n> db" and follows the filtered list, not the table.
        assertEquals("3 db", ((TextView) activity.findViewById(R.id.mainCount)).getText().toString());

        ((TextView) activity.findViewById(R.id.mainSearch)).setText("rakodó");
        // "rakodó" is part of two names, but not of "Tő mellett" or any code, so two rows remain.
        assertEquals(2, names(activity).size());
        ((TextView) activity.findViewById(R.id.mainSearch)).setText("AR");
        // "AR" matches only the code AR-01.
        assertEquals("[Alsó rakodó]", names(activity).toString());
        assertEquals("1 db", ((TextView) activity.findViewById(R.id.mainCount)).getText().toString());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.001);
        here.setLongitude(17.0025);
        // The fix at 47.001, 17.0025 is a few tens of metres from place 101 and far from the other
        // two.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        activity.onNearClick(null);
        // The near view shows Felső rakodó even though the text "AR" matched only Alsó rakodó; the
        // typed search still travels with the details intent below.
        assertEquals("[Felső rakodó]", names(activity).toString());

        ListView list = activity.findViewById(R.id.mainList);
        // The id passed to the click is 0, so the 101 in the intent comes from the row's place,
        // not from the click arguments.
        list.performItemClick(null, 0, 0);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(KeszlethelyDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(101L, details.getLongExtra("keszlethelyId", 0L));
        // "AR&null" is the text, then "&", then "null" because no organisation was chosen.
        assertEquals("AR&null", details.getStringExtra("search"));
    }

    @Test
    public void organisationFilter() {
        // The picker is tested alone first: it is opened with a search string whose organisation
        // part is "null".
        Intent in = new Intent(app, OrganisationFilterActivity.class).putExtra("search", "rakodó&null");
        OrganisationFilterActivity filter = Robolectric.buildActivity(OrganisationFilterActivity.class, in).setup().get();
        ListView orgs = filter.findViewById(R.id.list);
        orgs.performItemClick(null, 1, 0);
        assertEquals(1, shadowOf(filter).getResultCode());
        // Tapping row 1 returns result code 1, keeps the text part and replaces the organisation
        // part with 1010.
        assertEquals("rakodó&1010", shadowOf(filter).getResultIntent().getStringExtra("search"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onOrganisationClick(null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrganisationFilterActivity.class.getName(), started.getComponent().getClassName());
        // A picker result that carries only "&1010" leaves the text empty and filters by
        // organisation.
        shadowOf(activity).receiveResult(started, 1, new Intent().putExtra("search", "&1010"));
        // Only the two places under 1010 remain, and Alsó rakodó comes before Felső rakodó, the
        // reverse of insertion order.
        assertEquals("[Alsó rakodó, Felső rakodó]", names(activity).toString());
    }

    @Test
    public void entries() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // The two arrays are paired by index: items[i] must start screens[i]. The stock item
        // starts the organisation picker, not the stock screen.
        int[] items = {R.id.action_keszlet, R.id.action_termeles, R.id.action_kobozo, R.id.action_about, R.id.action_settings, R.id.action_map};
        Class<?>[] screens = {OrganisationFilterActivity.class, TermelesActivity.class, KobozoActivity.class, AboutActivity.class, SettingsActivity.class, MapActivity.class};
        Intent started = null;
        for (int i = 0; i < items.length; i++) {
            shadow.clickMenuItem(items[i]);
            started = shadow.getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
        // After the loop, started holds the map intent, which carries an empty search and the id
        // "0".
        assertEquals("&null", started.getStringExtra("search"));
        assertEquals("0", started.getStringExtra("id"));
        // A map result that carries a place id makes the menu start another screen with that same
        // id.
        shadow.receiveResult(started, 1, new Intent().putExtra("search", "&null").putExtra("keszlethelyId", 102L));
        assertEquals(102L, shadow.getNextStartedActivity().getLongExtra("keszlethelyId", 0L));

        // Stock with no organisation chosen: the organisation is asked first, backing out opens nothing.
        shadow.clickMenuItem(R.id.action_keszlet);
        // The picker is started again because the stock item was clicked with no organisation
        // chosen.
        started = shadow.getNextStartedActivity();
        shadow.receiveResult(started, 1, new Intent().putExtra("search", "&null"));
        // A result that still has no organisation starts nothing, while a later result with 1010
        // opens the stock screen with that search.
        assertNull(shadow.getNextStartedActivity());
        shadow.receiveResult(started, 1, new Intent().putExtra("search", "&1010"));
        started = shadow.getNextStartedActivity();
        assertEquals(KeszletActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("&1010", started.getStringExtra("search"));

        // The lock item marks AppLock as locked, starts login and finishes the menu, so no further
        // menu work follows.
        shadow.clickMenuItem(R.id.action_lock);
        assertTrue(new AppLock(app).isLocked());
        assertEquals(LoginActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsHostsThePreferenceScreens() {
        // onBuildHeaders is called on a fresh list to count the headers it adds; each header's
        // fragment class name is then passed through EXTRA_SHOW_FRAGMENT, and the fragment shown
        // must be of that class.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        settings.onBuildHeaders(headers);
        assertEquals(3, headers.size());
        for (PreferenceActivity.Header header : headers) {
            Intent in = new Intent(app, SettingsActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, header.fragment);
            SettingsActivity shown = Robolectric.buildActivity(SettingsActivity.class, in).setup().get();
            assertEquals(header.fragment, shown.getFragmentManager().getFragments().get(0).getClass().getName());
        }
    }
}
