package hu.melrevel.eta.settings;

import android.preference.PreferenceActivity;

import hu.melrevel.eta.R;
import hu.melrevel.module.map.settings.MapSettings;
import hu.melrevel.module.map.settings.SyncSettings;

import java.util.List;

/**
 * Settings, reached from the main menu: one header each for the printer (DefaultSettings), the
 * server (SyncSettings) and the map (MapSettings) preference screens.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.settings_headers, target);
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		return DefaultSettings.class.getName().equals(fragmentName)
				|| SyncSettings.class.getName().equals(fragmentName)
				|| MapSettings.class.getName().equals(fragmentName);
	}
}
