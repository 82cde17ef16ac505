/*
 * Screen that shows the version label and the device's Android id, and enables up navigation when
 * an action bar exists. It keeps the search extra it was launched with and returns it with result
 * code 1 when the user leaves through back or home.
 */
package hu.melrevel.eta.about;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import hu.melrevel.eta.R;
import hu.melrevel.module.common.AppUtils;

public class AboutActivity extends Activity {

    private String search;

    /**
     * Packs the remembered search text into the result and finishes. If the launching intent had
     * no search extra, null is returned.
     */
    private void finishWithSearch() {
        Intent intent = new Intent();
        intent.putExtra("search", search);
        setResult(1, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The result is set before the default back handling runs.
        finishWithSearch();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        search = getIntent().getStringExtra("search");

        final TextView versionNumber = (TextView) findViewById(R.id.versionNumber);
        versionNumber.setText(AppUtils.getVersionLabel((Context) this));

        final TextView deviceId = (TextView) findViewById(R.id.deviceId);
        deviceId.setText(getString(R.string.azonosito) + " " + AppUtils.getAndroidId((Context) this));

        // The action bar can be null, for example under a theme without one.
        if(null != getActionBar()) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        	case android.R.id.home: {
                finishWithSearch();
                break;
            }
            default: {
            	handled = super.onOptionsItemSelected(item);
        	}
        }
        return handled;
    }

}
