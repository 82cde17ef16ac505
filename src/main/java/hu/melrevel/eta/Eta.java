/*
 * Starts login setup once per process, loads the default shared preferences, publishes this
 * instance through a static accessor and deletes a cache directory. When the stored version code
 * differs from the running build, it rebuilds the geocoder, deletes the local database file and
 * then stores the new code, so the cleanup runs once per version change.
 */
package hu.melrevel.eta;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import hu.melrevel.core.MapFactory;
import hu.melrevel.eta.login.LoginSetup;
import hu.melrevel.eta.util.DatabaseNames;
import hu.melrevel.module.common.AppUtils;
import hu.melrevel.module.common.FileUtils;

public class Eta extends Application {

    public SharedPreferences preferences;

    private static Eta instance;

    /**
     * Returns null until onCreate has assigned the instance.
     */
    public static Eta getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        new LoginSetup(this).start();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        instance = this;

        FileUtils.deleteRecursively("melrevel/eta/vCache");

        // The empty default never matches the current code, so a first launch also runs the
        // cleanup.
        String prVC = preferences.getString("key_version_code", "");
        String cVC = AppUtils.versionCodeText(this);
        if (!cVC.equals(prVC)) {
            MapFactory.createGeocoder(getApplicationContext(), true);
            FileUtils.deleteFromFilesDir(getApplicationContext(), DatabaseNames.dbFileName, DatabaseNames.dbType);
            preferences.edit().putString("key_version_code", cVC).apply();
        }

    } // onCreate()

}
