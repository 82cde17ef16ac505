/*
 * Drives the login screen in two modes, chosen by the activation flag. Before activation, a click
 * checks that host, port, user name and password are all filled in. It then saves them with the
 * HTTPS switch, storing the password as an MD5 hex, and sends an activation request on a
 * background thread. After activation, the server fields are hidden and a click only checks the
 * credentials through AppLock. Either path ends by opening MainActivity and finishing this screen.
 */
package hu.melrevel.eta.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import hu.melrevel.eta.Eta;
import hu.melrevel.eta.R;
import hu.melrevel.eta.about.AboutActivity;
import hu.melrevel.eta.main.MainActivity;
import hu.melrevel.eta.network.ResultCode;
import hu.melrevel.eta.network.ServerClient;
import hu.melrevel.eta.util.JsonMapper;
import hu.melrevel.module.common.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	/**
	 * Built in onCreate and shown while the activation request runs. It is not cancelable, so only
	 * the worker thread's posted dismiss closes it.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Must be called on the UI thread, since it shows the dialog. The network call runs on a new
	 * thread, and every view or toast update is posted back with runOnUiThread.
	 */
	private void activateDevice() {
		progressDialog.show();
		Thread t = new Thread() {
			@Override
			public void run() {
				JSONObject result = ServerClient.sendRequest(LoginActivity.this, ServerClient.createLoginRequest(LoginActivity.this, "activate"));
				try {
					// The dismissal is posted before any result handling, so the dialog closes on
					// every path, including a null result and a JSONException.
					LoginActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
						}
					});
					// A null result is treated as a connection failure.
					if (result == null) {
						LoginActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.connectionError), Toast.LENGTH_LONG).show();
							}
						});
					} else if (ResultCode.SUCCESS.equals(ServerClient.parseResultCode(result))) {
						JSONObject map = ServerClient.getResultObject(result);
						final String etaEszkozAzon = JsonMapper.getStringOrNull(map, "etaEszkozAzon");
						final String etaBizSorsz = JsonMapper.getStringOrNull(map, "etaBizSorsz");
						final String etaBizPref = JsonMapper.getStringOrNull(map, "etaBizPref");
						final String fullname = JsonMapper.getStringOrNull(map, "fullname");
						// The device fields are read from the result on the worker thread but
						// written to preferences on the UI thread. The activation flag is set to
						// true and the lock flag to false before MainActivity starts.
						LoginActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Eta.getInstance().preferences.edit().putBoolean("key_activate", true).apply();
								Eta.getInstance().preferences.edit().putBoolean("key_lock", false).apply();
								Eta.getInstance().preferences.edit().putString("etaEszkozAzon", etaEszkozAzon).apply();
								Eta.getInstance().preferences.edit().putString("etaBizSorsz", etaBizSorsz).apply();
								Eta.getInstance().preferences.edit().putString("etaBizPref", etaBizPref).apply();
								Eta.getInstance().preferences.edit().putString("fullname", fullname).apply();

								Intent i = new Intent(LoginActivity.this, MainActivity.class);
								startActivity(i);
								finish();
							}
						});
					} else {
						// Any other result code shows the server's result string as the toast
						// text.
						final String message = ServerClient.getResultString(result);
						LoginActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
							}
						});
					}
				} catch (JSONException e) {
					// Reached when parsing the result code or the result object fails; shows a
					// generic activation failure message.
					LoginActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.activateFaliure), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		};
		t.start();
	}

	public void onActivationClick(View v) {
		EditText userName = ((EditText) findViewById(R.id.userName));
		EditText password = ((EditText) findViewById(R.id.password));
		String u = userName.getText().toString();
		String p = password.getText().toString();
		AppLock appLock = new AppLock(this);
		// An activated device skips the server fields entirely. The unlock result alone decides
		// between opening MainActivity and showing a failure toast.
		if (appLock.isActivated()) {
			boolean unlocked = appLock.unlock(u, p);
			if (unlocked) {
				Intent i = new Intent(this, MainActivity.class);
				startActivity(i);
				finish();
			} else {
				Toast.makeText(this, R.string.unsuccessUnlock, Toast.LENGTH_LONG).show();
			}
		} else {
			EditText serverHost = ((EditText) findViewById(R.id.serverHost));
			EditText serverPort = ((EditText) findViewById(R.id.serverPort));
			Switch https = ((Switch) findViewById(R.id.https));
			String h = serverHost.getText().toString();
			String port = serverPort.getText().toString();
			Boolean httpsB = https.isChecked();
			// Ha valahol nem volt kitöltve az értéke akkor dobjon hibaüzenetet.
			if ("".equals(h) || "".equals(port) || "".equals(u) || "".equals(p)) {
				Toast.makeText(this, R.string.allFieldRequire, Toast.LENGTH_LONG).show();
				return;
			}
			// These values are saved before activateDevice runs and stay saved even if activation
			// later fails. The password is kept only as its MD5 hex, the form that AppLock.unlock
			// compares against.
			Eta.getInstance().preferences.edit().putString("serverHost", h).apply();
			Eta.getInstance().preferences.edit().putString("serverPort", port).apply();
			Eta.getInstance().preferences.edit().putString("userName", u).apply();
			Eta.getInstance().preferences.edit().putString("password", AppUtils.md5Hex(p)).apply();
			Eta.getInstance().preferences.edit().putBoolean("httpsKey", httpsB).apply();
			activateDevice();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.pleaseWait));
		progressDialog.setCancelable(false);
		setContentView(R.layout.activity_login);
		// On an activated device the server and HTTPS inputs are hidden, the logo is shown and the
		// saved user name is prefilled, leaving only the password to type.
		AppLock appLock = new AppLock(this);
		if (appLock.isActivated()) {
			findViewById(R.id.serverHost).setVisibility(View.GONE);
			findViewById(R.id.serverPort).setVisibility(View.GONE);
			findViewById(R.id.serverHostTitle).setVisibility(View.GONE);
			findViewById(R.id.serverPortTitle).setVisibility(View.GONE);
			findViewById(R.id.belepesLogo).setVisibility(View.VISIBLE);
			findViewById(R.id.https).setVisibility(View.GONE);
			((EditText) findViewById(R.id.userName)).setText(Eta.getInstance().preferences.getString("userName", ""));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_login, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public void onNevjegyClick(View view) {
		Intent aboutActivityIntent = new Intent(this, AboutActivity.class);
		// Passes an empty search extra to AboutActivity, the same as the menu item below.
		aboutActivityIntent.putExtra("search", "");
		startActivity(aboutActivityIntent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_about:
			Intent aboutActivityIntent = new Intent(this, AboutActivity.class);
			aboutActivityIntent.putExtra("search", "");
			startActivity(aboutActivityIntent);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
