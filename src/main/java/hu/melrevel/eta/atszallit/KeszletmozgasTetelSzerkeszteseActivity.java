/*
 * Lets the user edit one stock movement item and hands the navigation ids back to the caller.
 * onCreate loads the item and its enclosing unit, then builds the form for the unit's processing
 * mode: an external id field for EGYEDI units, or a count picker for CSOPORTOS units. saveChanges
 * writes the edited value back through EtaDatabaseHelper, and for group items also recalculates
 * the movement. Saving, the home button and the back key all end in returnResult, which sends
 * result code 1 with the same four values that came in.
 */
package hu.melrevel.eta.atszallit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.model.EnclosingUnit;
import hu.melrevel.eta.model.ItemRecord;
import hu.melrevel.eta.model.StockItem;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.eta.util.VolumeCalculator;
import hu.melrevel.eta.util.ViewValueUtils;

import java.util.List;

public class KeszletmozgasTetelSzerkeszteseActivity extends Activity {

    /**
     * Ids and search text received from the caller; this class only passes them back unchanged in
     * returnResult.
     */
    protected Long keszletmozgasId;
    protected Long keszlethelyId;
    protected Long befoglaloEgysegId;
    protected String search;

    /**
     * Database id of the movement item being edited; a missing extra reads as 0, not null.
     */
    protected Long id;
    private StockItem tetel;
    private EnclosingUnit befoglaloEgyseg;

    /**
     * Assigned only in the CSOPORTOS branch of onCreate. saveChanges reads it only in the matching
     * branch, and that holds because both switch on the same unit type.
     */
    private NumberPicker npDb;

    @Override
    public void onBackPressed() {
        returnResult();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keszletmozgas_tetel_szerkesztese);

        keszlethelyId = getIntent().getLongExtra("keszlethelyId", 0);
        befoglaloEgysegId = getIntent().getLongExtra("befoglaloEgysegId", 0);
        keszletmozgasId = getIntent().getLongExtra("keszletmozgasId", 0);
        id = getIntent().getLongExtra("id", 0);
        search = getIntent().getStringExtra("search");

        tetel = EtaDatabaseHelper.getInstance(this).findMovementItem(id);
        befoglaloEgyseg = EtaDatabaseHelper.getInstance(this).findEnclosingUnitById(befoglaloEgysegId);

        // valueOf throws if the unit type does not exactly match a ProcessingMode constant.
        switch (ProcessingMode.valueOf(befoglaloEgyseg.type)) {
            case EGYEDI:
                findViewById(R.id.dbTitle).setVisibility(View.GONE);
                ((TextView)findViewById(R.id.kulsoAzon)).setText(tetel.externalId != null ? tetel.externalId : "");
                break;
            case CSOPORTOS:
                findViewById(R.id.kulsoAzonTitle).setVisibility(View.GONE);
                // Stock records of this unit with the item's species code and diameter; the
                // picker's upper bound comes from them.
                List<ItemRecord> records = EtaDatabaseHelper.getInstance(this).findStockByParentWoodTypeDiameter(befoglaloEgysegId, tetel.speciesCode, tetel.diameter);

                npDb = (NumberPicker) findViewById(R.id.npDb);
                npDb.setMinValue(0);
                // Only a single matching record gives a bound. Zero or several records leave the
                // range at 0..0, so no count can be chosen.
                if (records.size() == 1) {
                    npDb.setMaxValue(records.get(0).total);
                }
                else {
                    npDb.setMaxValue(0);
                }
                // Counts are stored negated on the item, so a count of -3 shows as 3; saveChanges
                // negates again on the way back.
                npDb.setValue(-tetel.count);
                npDb.setWrapSelectorWheel(false);
                ViewValueUtils.tintPickerDivider(npDb);

                break;
        }

        if (getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_keszletmozgas_tetel_felvetele, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc = true;

        switch (item.getItemId()) {
            // The home button leaves without saving anything.
            case android.R.id.home:
                returnResult();
                break;
            case R.id.action_save:
                saveChanges();
                break;
            default:
                rc = super.onOptionsItemSelected(item);
        }

        return rc;
    }

    private void saveChanges() {
        switch (ProcessingMode.valueOf(befoglaloEgyseg.type)) {
            case EGYEDI:
                tetel.externalId = ViewValueUtils.readText(this, R.id.kulsoAzon);
                EtaDatabaseHelper.getInstance(this).updateMovementItem(tetel);
                break;
            case CSOPORTOS:
                // A picker value of 5 is stored as -5, mirroring the negation in onCreate.
                tetel.count = -npDb.getValue();

                EtaDatabaseHelper.getInstance(this).updateMovementItem(tetel);

                // Recalculation for the whole movement runs only in group mode, and only after the
                // item update.
                VolumeCalculator.recalcRecord(this, keszletmozgasId);
                break;
        }

        returnResult();
    }

    private void returnResult() {
        Intent result = new Intent();
        result.putExtra("search", search);
        result.putExtra("keszletmozgasId", keszletmozgasId);
        result.putExtra("befoglaloEgysegId", befoglaloEgysegId);
        result.putExtra("keszlethelyId", keszlethelyId);
        // Result code 1 is the code TransferBaseActivity.onActivityResult checks before copying
        // the ids back.
        setResult(1, result);
        finish();
    }
}
