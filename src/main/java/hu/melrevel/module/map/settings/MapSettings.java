/*
 * Shows the stored WMS host, WMS port, default zoom and measurement number as the summaries of
 * their text fields, and falls back to string resource defaults when nothing is stored. A listener
 * registered in onCreate and removed in onDestroy refreshes the summaries of the first three
 * whenever their values change. The measurement number summary is set only when the fragment is
 * created.
 */
package hu.melrevel.module.map.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import hu.melrevel.eta.R;

public class MapSettings extends PreferenceFragment {

    private SharedPreferences preferences;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, and
     * onDestroy must pass the same instance to unregister it.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The XML is loaded first so that the findPreference lookups below find the fields.
        addPreferencesFromResource(R.xml.map_preferences);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        String value = preferences.getString("wmsHost", getString(R.string.default_host));
        EditTextPreference serverHost = (EditTextPreference) findPreference("wmsHost");
        serverHost.setSummary(value);

        value = preferences.getString("wmsPort", getString(R.string.default_port));
        EditTextPreference serverPort = (EditTextPreference) findPreference("wmsPort");
        serverPort.setSummary(value);

        value = preferences.getString("defaultZoomKey", getString(R.string.defaultZoomValue));
        EditTextPreference defaultZoomLevel = (EditTextPreference) findPreference("defaultZoomKey");
        defaultZoomLevel.setSummary(value);

        value = preferences.getString("measurementNumberKey", getString(R.string.defaultMeasurementNumber));
        EditTextPreference measurementNumber = (EditTextPreference) findPreference("measurementNumberKey");
        measurementNumber.setSummary(value);

        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                EditTextPreference ep;
                String strValue;
                // Keys without a case, such as measurementNumberKey, leave every summary
                // unchanged.
                switch (key) {
                    case "wmsHost":
                        strValue = sharedPreferences.getString("wmsHost", getString(R.string.default_host));
                        ep = (EditTextPreference) findPreference("wmsHost");
                        ep.setSummary(strValue);
                        break;
                    case "wmsPort":
                        strValue = sharedPreferences.getString("wmsPort", getString(R.string.default_port));
                        ep = (EditTextPreference) findPreference("wmsPort");
                        ep.setSummary(strValue);
                        break;
                    case "defaultZoomKey":
                        strValue = preferences.getString("defaultZoomKey", getString(R.string.defaultZoomValue));
                        ep = (EditTextPreference) findPreference("defaultZoomKey");
                        ep.setSummary(strValue);
                        break;
                }
            }
        };
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Unregistering here ends summary updates once the fragment is gone, so the listener no
        // longer touches its preferences.
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }
}
