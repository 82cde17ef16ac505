package hu.melrevel.eta.atdolgoz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import hu.melrevel.eta.model.StockMovement;

/**
 * Base for the reprocessing screens. It holds the parent movement, the reprocessing (output or
 * source) movement, location and enclosing unit ids and the search text, which travel forward in
 * the starting intent and back in the result intent.
 */
public class AtdolgozBaseActivity extends Activity {

    protected Long movementId;
    protected Long reprocessMovementId;
    protected Long stockPlaceId;
    protected Long unitId;
    protected String search;
    protected StockMovement movement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing ids default to 0; a reprocessing id of 0 means a new movement.
        movementId = getIntent().getLongExtra("keszletmozgasId", 0);
        reprocessMovementId = getIntent().getLongExtra("atdolgozKeszletmozgasId", 0);
        stockPlaceId = getIntent().getLongExtra("keszlethelyId", 0);
        unitId = getIntent().getLongExtra("befoglaloEgysegId", 0);
        search = getIntent().getStringExtra("search");
    }

    /**
     * The result is set before the default back handling, so the caller always receives the ids.
     */
    @Override
    public void onBackPressed() {
        finishWithResult(1);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishWithResult(1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the ids and the search text with the given result code and finishes.
     */
    protected void finishWithResult(int resultCode) {
        Intent result = new Intent();
        result.putExtra("search", search);
        result.putExtra("keszlethelyId", stockPlaceId);
        result.putExtra("befoglaloEgysegId", unitId);
        result.putExtra("keszletmozgasId", movementId);
        result.putExtra("atdolgozKeszletmozgasId", reprocessMovementId);
        setResult(resultCode, result);
        finish();
    }

    protected void returnToList() {
        finishWithResult(1);
    }
}
