/*
 * Adds or edits one item of a movement: a diameter and a count from two NumberPickers, plus
 * species, length and two identifiers. onCreate reads ids from the intent and loads the stored
 * item when an id is given. It also loads the parent movement, whose batchCode decides which
 * fields show and which species list feeds the autocomplete. saveItem validates the input, stores
 * it through different database calls for EGYEDI and for the other modes, then has
 * VolumeCalculator recalculate the parent. It finishes through returnResult, which sends back the
 * received ids and filters with result code 1.
 */
package hu.melrevel.eta.atdolgoz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.NumberPicker;

import hu.melrevel.eta.R;
import hu.melrevel.eta.model.EnclosingUnit;
import hu.melrevel.eta.model.StockItem;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.util.AutoCompleteZeroHackTextView;
import hu.melrevel.eta.util.ChoiceType;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.eta.util.VolumeCalculator;
import hu.melrevel.eta.util.ViewValueUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Az új keletkező készletből készletmozgás egyetlen eleme: a rönk rögzítése
 * 
 */
public class AtdolgozasKeszletmozgasTetelFelveteleActivity extends Activity {

    /**
     * keszlethelyId, keszletmozgasId and search are only handed back by returnResult;
     * befoglaloEgysegId and atdolgozKeszletmozgasId are also used for lookups in onCreate.
     */
    private Long keszlethelyId;
	private Long befoglaloEgysegId;
	private Long keszletmozgasId;
	/**
	 * Zero means a new item, otherwise the database id of the item being edited; it also picks
	 * insert or update in saveItem.
	 */
	private Long itemId;
	private Long atdolgozKeszletmozgasId;
    /**
     * Species passed in by the caller: the starting species text for a new item, and returned
     * unchanged.
     */
    private String fafaj;
	private String search;
	private StockMovement movement;
	private EnclosingUnit befoglaloUnit;
	private NumberPicker atmeroPicker;
	private NumberPicker dbPicker;
	private AutoCompleteZeroHackTextView fafajInput;
	private String[] fafajNames;
	private StockItem stockItem;

	/**
	 * The input values are copied into stockItem before validation, so after a failed check they
	 * sit only on the in-memory object and nothing is written.
	 */
	private void saveItem() {
		stockItem.diameter = atmeroPicker.getValue();
		stockItem.count = dbPicker.getValue();
		stockItem.internalId = ViewValueUtils.readText(this, R.id.belsoAzon);
		stockItem.externalId = ViewValueUtils.readText(this, R.id.kulsoAzon);
		stockItem.length = ViewValueUtils.readInt(this, R.id.hosszusag);
		String fafajInputText = fafajInput.getText().toString().toUpperCase();

		// For EGYEDI the species list is not enforced but a length is required; for every other
		// mode the upper-cased species must be one of the loaded names.
		if (!Arrays.asList(fafajNames).contains(fafajInputText) && !ProcessingMode.EGYEDI.equals(ProcessingMode.valueOf(movement.batchCode))) {
			new AlertDialog.Builder(this).setTitle(R.string.alert).setMessage(R.string.alert_fafaj_msg)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
		} else if (ProcessingMode.EGYEDI.equals(ProcessingMode.valueOf(movement.batchCode)) && stockItem.length == null) {
			new AlertDialog.Builder(this).setTitle(R.string.alert).setMessage(R.string.hosszusagMsg)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
		} else {
            stockItem.speciesCode = fafajInputText;
			// EGYEDI stores each item on its own and recalculates piece costs. Other modes go
			// through the insert-or-merge and update-or-merge calls and then recalculate the whole
			// record.
			if (ProcessingMode.EGYEDI.equals(ProcessingMode.valueOf(movement.batchCode))) {
				if (itemId == 0L) {
					EtaDatabaseHelper.getInstance(this).insertMovementItem(stockItem);
				} else {
					EtaDatabaseHelper.getInstance(this).updateMovementItem(stockItem);
				}
				VolumeCalculator.recalcPieceCosts(this, atdolgozKeszletmozgasId);
			} else {
				if (itemId == 0L) {
					EtaDatabaseHelper.getInstance(this).insertOrMergeMovementItemBySpecies(stockItem, fafajInputText);
				} else {
					EtaDatabaseHelper.getInstance(this).updateOrMergeMovementItem(stockItem);
				}
				VolumeCalculator.recalcRecord(this, atdolgozKeszletmozgasId);
			}
			returnResult();
		}
	}

	/**
	 * Returns result code 1 with every id and filter received in onCreate, then finishes the
	 * activity.
	 */
	private void returnResult() {
		Intent data = new Intent();
		data.putExtra("search", search);		
		data.putExtra("keszletmozgasId", keszletmozgasId);		
		data.putExtra("atdolgozKeszletmozgasId", atdolgozKeszletmozgasId);		
		data.putExtra("befoglaloEgysegId", befoglaloEgysegId);		
		data.putExtra("keszlethelyId", keszlethelyId);
		data.putExtra("fafaj", fafaj);
		setResult(1, data);
		finish();
	}

    @Override
	public void onBackPressed() {
		// Back, delete and the up button all send the same result; returnResult has already called
		// finish before the default back handling runs.
		returnResult();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_keszletmozgas_tetel_felvetele);
        keszlethelyId = getIntent().getLongExtra("keszlethelyId", 0L);
        befoglaloEgysegId = getIntent().getLongExtra("befoglaloEgysegId", 0L);
        keszletmozgasId = getIntent().getLongExtra("keszletmozgasId", 0L);
		itemId = getIntent().getLongExtra("id", 0L);
		atdolgozKeszletmozgasId = getIntent().getLongExtra("atdolgozKeszletmozgasId", 0L);
		fafaj = getIntent().getStringExtra("fafaj");
		search = getIntent().getStringExtra("search");
		
		if (itemId == 0L) {
			stockItem = new StockItem();
			stockItem.stockMovementId = atdolgozKeszletmozgasId;
		} else {
			stockItem = EtaDatabaseHelper.getInstance(this).findMovementItem(itemId);
			ViewValueUtils.setIntText(this, R.id.hosszusag, stockItem.length);
			ViewValueUtils.setStringText(this, R.id.belsoAzon, stockItem.internalId);
			ViewValueUtils.setStringText(this, R.id.kulsoAzon, stockItem.externalId);
		}
		movement = EtaDatabaseHelper.getInstance(this).loadMovementById(atdolgozKeszletmozgasId);
		befoglaloUnit = EtaDatabaseHelper.getInstance(this).findEnclosingUnitById(befoglaloEgysegId);
		atmeroPicker = (NumberPicker) findViewById(R.id.npAtmero);
		// The minimum diameter is 0 only when the movement's projectCode is "Csúcsátmérő",
		// otherwise 1; the range ends at 200, and a new item opens at 20.
		atmeroPicker.setMinValue("Csúcsátmérő".equals(movement.projectCode) ? 0 : 1);
		atmeroPicker.setMaxValue(200);
		if (itemId != 0L) {
			atmeroPicker.setValue(stockItem.diameter);
		} else {
			atmeroPicker.setValue(20);
		}
		atmeroPicker.setWrapSelectorWheel(false);
		ViewValueUtils.tintPickerDivider(atmeroPicker);
		dbPicker = (NumberPicker) findViewById(R.id.npDb);
		dbPicker.setMinValue(1);
		dbPicker.setMaxValue(1000);
		// Wrapping off first, so a count of 0 opens at 1 instead of wrapping to 1000.
		dbPicker.setWrapSelectorWheel(false);
		if (itemId != 0L) {
			dbPicker.setValue(stockItem.count);
		} else {
			dbPicker.setValue(1);
		}
		ViewValueUtils.tintPickerDivider(dbPicker);
		List<String> tmpNames = new ArrayList<>();
        // EGYEDI hides the species and count titles; CSOPORTOS hides the length and identifier
        // titles. Any other mode leaves tmpNames empty, so saveItem's species check finds no
        // match.
        switch (ProcessingMode.valueOf(movement.batchCode)) {
            case EGYEDI:
                tmpNames = EtaDatabaseHelper.getInstance(this).listNamesByChoiceType(ChoiceType.FAFAJ_EGYEDI);
                findViewById(R.id.keszlFafajTitle).setVisibility(View.GONE);
                findViewById(R.id.dbTitle).setVisibility(View.GONE);
                break;
            case CSOPORTOS:
                tmpNames = EtaDatabaseHelper.getInstance(this).listNamesByChoiceType(ChoiceType.FAFAJ_CSOPORTOS);
                findViewById(R.id.hosszusagTitle).setVisibility(View.GONE);
                findViewById(R.id.belsoAzonTitle).setVisibility(View.GONE);
                findViewById(R.id.kulsoAzonTitle).setVisibility(View.GONE);
                break;
        }
		fafajNames = new String[tmpNames.size()];
		for (int i = 0; i < tmpNames.size(); i++) {
			fafajNames[i] = tmpNames.get(i);
		}
		fafajInput = (AutoCompleteZeroHackTextView) findViewById(R.id.fafajAutoComplete);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, fafajNames);
		fafajInput.setThreshold(0);
		fafajInput.setAdapter(adapter);
        // A stored item shows its own species; a new item starts with the caller's species when
        // one was passed.
        if (itemId != 0L) {
            fafajInput.setText(stockItem.speciesCode);
        } else if (fafaj != null) {
            fafajInput.setText(fafaj);
        }
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_keszletmozgas_tetel_felvetele, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public void onDeleteClick(View view) {
		// Only a stored item is deleted, and the movement is recalculated as after a save; for a
		// new one this just leaves the screen.
		if (itemId != 0L) {
			EtaDatabaseHelper.getInstance(this).deleteMovementItem(itemId);
			VolumeCalculator.recalcMovement(this, atdolgozKeszletmozgasId, ProcessingMode.valueOf(movement.batchCode));
		}
		onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		// The up button returns the result at once, while save returns only after validation
		// passes.
		case android.R.id.home:
			returnResult();
			break;
		case R.id.action_save:
			saveItem();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

}
