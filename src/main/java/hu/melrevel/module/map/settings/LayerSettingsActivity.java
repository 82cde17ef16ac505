/*
 * A receiver for the base-map reload broadcast is registered in onCreate and unregistered in
 * onDestroy, so the flag only gathers broadcasts while the activity lives. Both the back key and
 * the up button go through finishWithResult, which copies the launching intent's "search" and "id"
 * extras into the result.
 */
package hu.melrevel.module.map.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * Hosts LayerSettings. It hands "search" and "id" back with result code 1 and the "reloadMap"
 * action, plus "reloadBaseMap" when LayerSettings has broadcast a base map change.
 */
public class LayerSettingsActivity extends Activity {

    /**
     * Once set to true it stays true until the activity ends.
     */
    private boolean reloadBaseMap = false;

    private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The OR keeps an earlier true, so the sequence true then false still reports true.
            reloadBaseMap = reloadBaseMap || intent.getBooleanExtra("reloadBaseMap", false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("android.intent.action.reloadBaseMap");
        // From API 33 a runtime receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(reloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(reloadReceiver, filter);
        }
        if (getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);
        // After recreation the fragment manager restores LayerSettings itself, so a new one is
        // committed only on the first start.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new LayerSettings()).commit();
        }
    }

    protected void finishWithResult() {
        Intent result = new Intent();
        result.putExtra("search", getIntent().getStringExtra("search"));
        result.putExtra("id", getIntent().getStringExtra("id"));
        result.putExtra("action", "reloadMap");
        result.putExtra("reloadBaseMap", reloadBaseMap);
        // RESULT_FIRST_USER is the constant with value 1.
        setResult(Activity.RESULT_FIRST_USER, result);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishWithResult();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it the receiver would leak after the
        // activity is destroyed.
        unregisterReceiver(reloadReceiver);
        super.onDestroy();
    }
}
