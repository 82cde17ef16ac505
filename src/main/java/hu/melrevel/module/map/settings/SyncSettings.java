/*
 * Shows the sync server host, port and user name as the summaries of their text fields, and stores
 * the password as an MD5 hex string. Host and port fall back to string resource defaults, and the
 * user name falls back to empty. One listener, registered in onCreate and removed in onDestroy,
 * refreshes the three summaries on change and replaces each newly entered password with its hash.
 */
package hu.melrevel.module.map.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import hu.melrevel.eta.R;
import hu.melrevel.module.common.AppUtils;

public class SyncSettings extends PreferenceFragment {
    private SharedPreferences preferences;
    /**
     * Held in a field because SharedPreferences keeps listeners only weakly, and onDestroy must
     * pass the same instance to unregister it.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    /**
     * Starts false for each fragment instance, so the first password change seen is always treated
     * as user input.
     */
    private boolean passwordToggle=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.sync_preferences);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        String value = preferences.getString("serverHost", getString(R.string.default_host));
        EditTextPreference serverHost = (EditTextPreference) findPreference("serverHost");
        serverHost.setSummary(value);

        value = preferences.getString("serverPort", getString(R.string.default_port));
        EditTextPreference serverPort = (EditTextPreference) findPreference("serverPort");
        serverPort.setSummary(value);

        value = preferences.getString("userName", "");
        EditTextPreference userName = (EditTextPreference) findPreference("userName");
        userName.setSummary(value);

        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                EditTextPreference ep;
                String strValue;
                switch (key){
                    case "serverHost":
                        strValue = sharedPreferences.getString("serverHost", getString(R.string.default_host));
                        ep = (EditTextPreference) findPreference("serverHost");
                        ep.setSummary(strValue);
                        break;
                    case "serverPort":
                        strValue = sharedPreferences.getString("serverPort", getString(R.string.default_port));
                        ep = (EditTextPreference) findPreference("serverPort");
                        ep.setSummary(strValue);
                        break;
                    case "userName":
                        strValue = sharedPreferences.getString("userName", "");
                        ep = (EditTextPreference) findPreference("userName");
                        ep.setSummary(strValue);
                        break;
                    case "password":
                        // Writing the hashed value fires this listener again; the toggle skips that second call
                        passwordToggle = !passwordToggle;
                        if(passwordToggle) {
                            String strPassword = sharedPreferences.getString("password", "");
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // The password field gets no summary, so neither the entered text nor
                            // the hash is displayed.
                            editor.putString("password", AppUtils.md5Hex(strPassword));
                            editor.apply();
                        }
                        break;
                }
            }
        };


        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if(preferenceListener!=null)
            preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }
}
