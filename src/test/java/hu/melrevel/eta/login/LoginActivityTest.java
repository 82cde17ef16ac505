/*
 * Exercises the login screen and the application's start-up. Activation tests start a local stub
 * server that serves files from stubs/data, type host, port, user and password, and trigger
 * activation. Because the outcome arrives on the main looper from another thread, they poll until
 * a screen starts or a toast appears. Other tests cover offline unlock against stored credentials,
 * the about entries, a screen opened while locked, and the start-up cleanup keyed on the stored
 * version code. The @After hook stops whatever server a test left running.
 */
package hu.melrevel.eta.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import hu.melrevel.eta.Eta;
import hu.melrevel.eta.R;
import hu.melrevel.eta.about.AboutActivity;
import hu.melrevel.eta.main.MainActivity;
import hu.melrevel.eta.util.DatabaseNames;
import hu.melrevel.module.common.AppUtils;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stub.EtaServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Stays null in tests that start no server, and is reset to null by a test that stops its own
     * server early.
     */
    private EtaServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private static LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void type(LoginActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The host is always the loopback address; only the port and credentials vary between tests.
     */
    private static LoginActivity activate(String port, String user, String password) {
        LoginActivity activity = open();
        type(activity, R.id.serverHost, "127.0.0.1");
        type(activity, R.id.serverPort, port);
        type(activity, R.id.userName, user);
        type(activity, R.id.password, password);
        activity.onActivationClick(null);
        return activity;
    }

    /** Waits for the activation thread: until a screen is started or a message is shown. */
    private static Intent awaitOutcome(LoginActivity activity) throws InterruptedException {
        // Up to 200 passes of 50 ms, about ten seconds. Each pass first runs posted main-thread
        // work, then returns the started screen, or null when only a toast appeared.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null || ShadowToast.getLatestToast() != null) {
                return started;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no outcome");
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void activationStoresTheDeviceDataAndOpensTheMainMenu() throws Exception {
        // Port 0 is passed and the port actually used is read back with getPort.
        server = EtaServer.start(0, new File("stubs/data"));
        LoginActivity activity = activate(String.valueOf(server.getPort()), "erdesz1", "jelszo1");

        Intent started = awaitOutcome(activity);

        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(preferences().getBoolean("key_activate", false));
        assertEquals("0001ABC", preferences().getString("etaBizPref", null));
        assertEquals("Kovács Péter", preferences().getString("fullname", null));
        assertNotNull(preferences().getString("etaEszkozAzon", null));
        // parseInt throws if the voucher sequence is missing or not numeric, and that fails the
        // test.
        Integer.parseInt(preferences().getString("etaBizSorsz", null));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        server = EtaServer.start(0, new File("stubs/data"));
        LoginActivity activity = activate(String.valueOf(server.getPort()), "erdesz1", "rossz");

        assertNull(awaitOutcome(activity));
        assertEquals("Hibás felhasználónév vagy jelszó!", ShadowToast.getTextOfLatestToast());
        assertFalse(preferences().getBoolean("key_activate", false));
    }

    @Test
    public void noServerShowsTheConnectionError() throws Exception {
        server = EtaServer.start(0, new File("stubs/data"));
        String port = String.valueOf(server.getPort());
        // The server is stopped after its port is read, so activation finds nothing listening.
        // Setting the field to null keeps the @After hook from stopping it again.
        server.stop();
        server = null;
        LoginActivity activity = activate(port, "erdesz1", "jelszo1");

        assertNull(awaitOutcome(activity));
        assertEquals(activity.getString(R.string.connectionError), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyFieldIsRefusedBeforeAnyRequest() {
        // The empty password is refused synchronously, so no polling is needed. The unchanged
        // serverHost shows nothing was saved and port 8080 was never contacted.
        LoginActivity activity = activate("8080", "erdesz1", "");

        assertEquals(activity.getString(R.string.allFieldRequire), ShadowToast.getTextOfLatestToast());
        assertEquals("", preferences().getString("serverHost", ""));
    }

    @Test
    public void laterStartsUnlockOffline() {
        // These preferences mark the device as already activated, so the screen hides the server
        // fields and checks the password against the stored value without any request.
        preferences().edit().putBoolean("key_activate", true).putString("userName", "erdesz1")
                .putString("password", "8caf49b7f92f92ab5c02eab40a7eafe7").commit();
        LoginActivity activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.serverHost).getVisibility());
        assertEquals("erdesz1", ((EditText) activity.findViewById(R.id.userName)).getText().toString());

        type(activity, R.id.password, "rossz");
        activity.onActivationClick(null);
        assertEquals(activity.getString(R.string.unsuccessUnlock), ShadowToast.getTextOfLatestToast());
        // A failed unlock leaves the lock set.
        assertTrue(new AppLock(activity).isLocked());

        type(activity, R.id.password, "jelszo1");
        activity.onActivationClick(null);
        // Offline unlock starts the main screen directly, without polling the looper.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new AppLock(activity).isLocked());
    }

    @Test
    public void aboutOpensFromTheMenuAndTheButton() {
        LoginActivity activity = open();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onNevjegyClick(null);
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aScreenOpenedWhileLockedGoesBackToLogin() {
        // No test step unlocks the app, so the application starts out locked.
        assertTrue(new AppLock(Eta.getInstance()).isLocked());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The locked main screen finishes itself at once and starts the login screen instead.
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewVersionCleansUpOnceAndTheCacheOnEveryStart() throws Exception {
        Eta eta = Eta.getInstance();
        String version = AppUtils.versionCodeText(eta);
        // Start-up has already stored the current version code, so the first onCreate below counts
        // as a repeat start of the same version.
        assertEquals(version, eta.preferences.getString("key_version_code", ""));
        File sudar = new File(eta.getFilesDir(), DatabaseNames.dbType + "/" + DatabaseNames.dbFileName);
        File cached = new File(Environment.getExternalStorageDirectory(), "melrevel/eta/vCache/tile.png");
        sudar.getParentFile().mkdirs();
        cached.getParentFile().mkdirs();
        // Creates both targets: a database file under the app's files directory and a cached tile
        // on external storage.
        assertTrue(sudar.createNewFile() && cached.createNewFile());

        // With the version unchanged, start-up deletes the cache file but keeps the database file.
        eta.onCreate();
        assertTrue(sudar.exists());
        assertFalse(cached.exists());

        // Storing "0" makes the next start look like one after a version change. Start-up then
        // deletes the database file and stores the current version code again.
        eta.preferences.edit().putString("key_version_code", "0").commit();
        eta.onCreate();
        assertFalse(sudar.exists());
        assertEquals(version, eta.preferences.getString("key_version_code", ""));
    }
}
