package hu.melrevel.eta.atszallit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import hu.melrevel.eta.model.StockMovement;

/**
 * Base for the transfer screens. It holds the movement, location and enclosing unit ids and the
 * search text, which travel forward in the starting intent and back in the result intent.
 */
public class TransferBaseActivity extends Activity {

    protected Long keszletmozgasId;
    protected Long keszlethelyId;
    protected Long befoglaloEgysegId;
    protected String search;
    protected StockMovement keszletmozgas;

    /**
     * The result is set and finish() is called before the default back handling runs, so the
     * caller still receives the ids.
     */
    @Override
    public void onBackPressed() {
        loadCounts();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        keszletmozgasId = getIntent().getLongExtra("keszletmozgasId", 0);
        keszlethelyId = getIntent().getLongExtra("keszlethelyId", 0);
        befoglaloEgysegId = getIntent().getLongExtra("befoglaloEgysegId", 0);
        search = getIntent().getStringExtra("search");

        if (getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                loadCounts();
                break;
            default:
                rc = super.onOptionsItemSelected(item);
        }
        return rc;
    }

    /**
     * Despite its name, this only returns result code 1 with the current ids and finishes.
     */
    public void loadCounts() {
        Intent result = new Intent();
        result.putExtra("search", search);
        result.putExtra("befoglaloEgysegId", befoglaloEgysegId);
        result.putExtra("keszlethelyId", keszlethelyId);
        result.putExtra("keszletmozgasId", keszletmozgasId);
        setResult(1, result);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only code 1 replaces the state. Any missing long extra becomes 0, and a missing search
        // becomes null.
        if (resultCode == 1) {
            keszletmozgasId = data.getLongExtra("keszletmozgasId", 0);
            keszlethelyId = data.getLongExtra("keszlethelyId", 0);
            befoglaloEgysegId = data.getLongExtra("befoglaloEgysegId", 0);
            search = data.getStringExtra("search");
        }
    }

    /**
     * Same as loadCounts, but the caller chooses the result code.
     */
    protected void finishWithResult(int resultCode) {
        Intent result = new Intent();
        result.putExtra("search", search);
        result.putExtra("befoglaloEgysegId", befoglaloEgysegId);
        result.putExtra("keszlethelyId", keszlethelyId);
        result.putExtra("keszletmozgasId", keszletmozgasId);
        setResult(resultCode, result);
        finish();
    }
}
