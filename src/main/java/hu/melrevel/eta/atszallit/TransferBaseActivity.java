/*
 * Shared base for transfer screens that carry four navigation values: movement id, stock place id,
 * packaging unit id and search text. onCreate reads them from the launching intent,
 * onActivityResult replaces them when a child screen returns result code 1, and returnResult or
 * finishWithResult send them back up under the same extra keys before finishing. The back key and
 * the home button both go through returnResult, so leaving by either sends the current values
 * back.
 */
package hu.melrevel.eta.atszallit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import hu.melrevel.eta.model.StockMovement;

public class TransferBaseActivity extends Activity {

    protected Long stockMovementId;
    protected Long stockPlaceId;
    protected Long packagingUnitId;
    protected String search;
    protected StockMovement document;

    @Override
    public void onBackPressed() {
        // Sets the result and finishes before the default back handling runs.
        returnResult();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra keys are the same Hungarian names used by
        // KeszletmozgasTetelSzerkeszteseActivity; a missing id extra reads as 0, not null.
        stockMovementId = getIntent().getLongExtra("keszletmozgasId", 0);
        stockPlaceId = getIntent().getLongExtra("keszlethelyId", 0);
        packagingUnitId = getIntent().getLongExtra("befoglaloEgysegId", 0);
        search = getIntent().getStringExtra("search");

        if (getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                returnResult();
                break;
            default:
                rc = super.onOptionsItemSelected(item);
        }
        return rc;
    }

    /**
     * Returns result code 1 with the current ids and finishes.
     */
    public void returnResult() {
        Intent result = new Intent();
        result.putExtra("search", search);
        result.putExtra("befoglaloEgysegId", packagingUnitId);
        result.putExtra("keszlethelyId", stockPlaceId);
        result.putExtra("keszletmozgasId", stockMovementId);
        setResult(1, result);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only result code 1, the code set by returnResult here and in the editing activity,
        // updates the values; any other code keeps them.
        if (resultCode == 1) {
            stockMovementId = data.getLongExtra("keszletmozgasId", 0);
            stockPlaceId = data.getLongExtra("keszlethelyId", 0);
            packagingUnitId = data.getLongExtra("befoglaloEgysegId", 0);
            search = data.getStringExtra("search");
        }
    }

    /**
     * Same as returnResult, but the caller chooses the result code.
     */
    protected void finishWithResult(int resultCode) {
        Intent result = new Intent();
        result.putExtra("search", search);
        result.putExtra("befoglaloEgysegId", packagingUnitId);
        result.putExtra("keszlethelyId", stockPlaceId);
        result.putExtra("keszletmozgasId", stockMovementId);
        // Sends the same four extras, so only the result code differs from returnResult.
        setResult(resultCode, result);
        finish();
    }
}
