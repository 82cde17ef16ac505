/*
 * Preference screen that loads default_preferences and then rebuilds the bluetoothPrinterKey
 * category with one ListPreference of the bonded Bluetooth devices. Each entry shows a device name
 * and stores its address, so the saved bluetoothPrinterNameKey value is an address, and the title
 * shows the matching name. The change listener is registered only between onResume and onPause. A
 * change to that key rebuilds the category so the title follows the new choice.
 */
package hu.melrevel.eta.settings;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import hu.melrevel.eta.R;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DefaultSettings extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    SharedPreferences preferences;

    private BluetoothAdapter bluetoothAdapter;
    private Set<BluetoothDevice> bondedDevices;

    private void refreshPrinters() {
        Map<String, String> printers = new LinkedHashMap<String, String>();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bondedDevices = bluetoothAdapter.getBondedDevices();
        PreferenceCategory pc = (PreferenceCategory) findPreference("bluetoothPrinterKey");
        // Old children are cleared first, so a rebuild replaces the list instead of adding a
        // second one.
        pc.removeAll();

        ListPreference pref = new ListPreference(getActivity());
        pref.setKey("bluetoothPrinterNameKey");
        // Both arrays are filled in one pass over the set, so values[i] and keys[i] always
        // describe the same device.
        CharSequence[] values = new CharSequence[bondedDevices.size()];
        CharSequence[] keys = new CharSequence[bondedDevices.size()];
        int i = 0;
        for (BluetoothDevice bd : bondedDevices) {
            // Maps address to name so the saved address can be turned back into a title below.
            printers.put(bd.getAddress(), bd.getName());
            values[i] = bd.getName();
            keys[i] = bd.getAddress();
            i++;
        }
        pref.setEntries(values);
        pref.setEntryValues(keys);
        pref.setEnabled(true);
        pref.setPersistent(true);
        // A saved address that is no longer among the bonded devices falls back to the generic
        // printer title.
        String orginal = preferences.getString("bluetoothPrinterNameKey", "");
        if (printers.containsKey(orginal))
            pref.setTitle(printers.get(orginal));
        else
            pref.setTitle(getResources().getString(R.string.bluetoothPrinter));
        pc.addPreference(pref);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // preferences must be assigned before refreshPrinters, which reads from it.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        addPreferencesFromResource(R.xml.default_preferences);
        refreshPrinters();
    }

    @Override
    public void onPause() {
        super.onPause();
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only the printer key triggers a rebuild, and other preference changes are ignored.
        if ("bluetoothPrinterNameKey".equals(key)) {
            refreshPrinters();
        }
    }


}
