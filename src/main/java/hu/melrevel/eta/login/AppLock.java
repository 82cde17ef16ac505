/*
 * Keeps a lock flag in the default shared preferences and clears it only when the entered user
 * name and the MD5 hex of the entered password match the stored values. Activation is read from a
 * separate flag.
 */
package hu.melrevel.eta.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import hu.melrevel.module.common.AppUtils;

public class AppLock {

	private SharedPreferences preferences;
	
	public AppLock(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public void lock() {
		preferences.edit().putBoolean("key_lock", true).commit();
	}
	
	/**
	 * A mismatch leaves the flag as it was. The return value is the lock state after the check.
	 */
	public boolean unlock(String userName, String p) {
		String u = preferences.getString("userName", "");
		String passwordHash = preferences.getString("password", "");
		if(userName.equals(u) && AppUtils.md5Hex(p).equals(passwordHash)) {
			preferences.edit().putBoolean("key_lock", false).commit();
		}
		return !isLocked();
	}
	
	public boolean isLocked() {
		return preferences.getBoolean("key_lock", true);
	}
	
	public boolean isActivated() {
		return preferences.getBoolean("key_activate", false);
	}
	
}
