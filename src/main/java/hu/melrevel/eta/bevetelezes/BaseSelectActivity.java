/*
 * Base for selection screens that pass one shared state (search text, enclosing unit id, storage
 * location id, stock movement id) between each other through Intent extras. onCreate reads the
 * four extras and loads the matching StockMovement into selected, or makes an empty one when the
 * id is not positive. confirm, the back button and the home button all return the current values
 * with RESULT_FIRST_USER. onActivityResult takes the values back from a child screen only when it
 * finished with that code.
 */
package hu.melrevel.eta.bevetelezes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.util.EtaDatabaseHelper;

public abstract class BaseSelectActivity extends Activity {

    /**
     * Loaded from the database when the incoming movement id is above 0, otherwise a fresh
     * StockMovement, so it is set once onCreate has run.
     */
    protected StockMovement selected;
    protected Long stockMovementId;
    protected Long storageLocationId;
    protected Long enclosingUnitId;
    protected String search;

    /**
     * RESULT_FIRST_USER is the code onActivityResult checks, so a screen that opened this one
     * takes these values back.
     */
    public void confirm()
    {
        finishWithResult(RESULT_FIRST_USER);
    }

    /**
     * Uses the same extra keys that onCreate and onActivityResult read, so the values can go from
     * screen to screen unchanged.
     */
    protected void finishWithResult(int result) {
        Intent resIntent = new Intent();
        resIntent.putExtra("search", this.search);
        resIntent.putExtra("befoglaloEgysegId", this.enclosingUnitId);
        resIntent.putExtra("keszlethelyId", this.storageLocationId);
        resIntent.putExtra("keszletmozgasId", this.stockMovementId);
        setResult(result, resIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code, such as RESULT_CANCELED, keeps the current values; missing long
        // extras come back as 0.
        if(resultCode == Activity.RESULT_FIRST_USER) {
            this.stockMovementId = data.getLongExtra("keszletmozgasId", 0);
            this.storageLocationId = data.getLongExtra("keszlethelyId", 0);
            this.enclosingUnitId = data.getLongExtra("befoglaloEgysegId", 0);
            this.search = data.getStringExtra("search");
        }
    }

    @Override
    public void onBackPressed() {
        confirm();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives 0, which fails the check below and leads to an empty
        // StockMovement.
        this.stockMovementId = getIntent().getLongExtra("keszletmozgasId", 0);
        this.storageLocationId = getIntent().getLongExtra("keszlethelyId", 0);
        this.enclosingUnitId = getIntent().getLongExtra("befoglaloEgysegId", 0);
        this.search = getIntent().getStringExtra("search");
        if(stockMovementId > 0)
            selected = EtaDatabaseHelper.getInstance(this).loadMovementById(stockMovementId);
        else
            selected = new StockMovement();
        if (getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The up button confirms, giving the caller the same result as the back button.
            case android.R.id.home:
                confirm();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

}
