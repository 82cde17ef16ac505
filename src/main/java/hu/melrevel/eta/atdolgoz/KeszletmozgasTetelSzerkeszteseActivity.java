/*
 * Edits one item of a stock movement, with a form that depends on the enclosing unit's processing
 * mode. EGYEDI units edit an external id text, and CSOPORTOS units pick a piece count capped by
 * the stock on hand. onCreate loads the item and unit using ids from the intent. Saving writes the
 * item back, and for counts it also recalculates the movement's volume. Save, back and Up all
 * return result 1 with the received ids.
 */
package hu.melrevel.eta.atdolgoz;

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
	 * Ids and search text come from the starting intent and are returned unchanged in
	 * finishWithResult.
	 */
	protected Long locationId;
	protected Long unitId;
	protected Long itemId;
	protected Long movementId;
	protected String search;

	private StockItem item;
	private EnclosingUnit unit;
	/**
	 * Set up only for CSOPORTOS units, and saveChanges reads it only in that case.
	 */
	private NumberPicker picker;

	private void saveChanges() {
		// save changes
		switch (ProcessingMode.valueOf(unit.type)) {
		case EGYEDI:
			item.externalId = ViewValueUtils.readText(this, R.id.kulsoAzon);
			EtaDatabaseHelper.getInstance(this).updateMovementItem(item);
			break;

		case CSOPORTOS:
			// The count is stored negative and shown positive, so picking 3 stores -3, matching
			// the -item.count used when filling the picker.
			item.count = -picker.getValue();
			EtaDatabaseHelper.getInstance(this).updateMovementItem(item);
			// Recalculated after the update so the volume reflects the new count.
			VolumeCalculator.recalcRecord(this, movementId);
			break;
		}

		// close the activity
		finishWithResult();
	}

	private void finishWithResult() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("search", search);
		returnIntent.putExtra("keszletmozgasId", movementId);
		returnIntent.putExtra("befoglaloEgysegId", unitId);
		returnIntent.putExtra("keszlethelyId", locationId);
		// Sends the ids back with result 1 so the caller can restore its state.
		setResult(1, returnIntent);
		finish();
	}

	@Override
	public void onBackPressed() {
		finishWithResult();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_keszletmozgas_tetel_szerkesztese);

		locationId = getIntent().getLongExtra("keszlethelyId", 0);
		unitId = getIntent().getLongExtra("befoglaloEgysegId", 0);
		movementId = getIntent().getLongExtra("keszletmozgasId", 0);
		itemId = getIntent().getLongExtra("id", 0);
		search = getIntent().getStringExtra("search");

		item = EtaDatabaseHelper.getInstance(this).findMovementItem(itemId);

		unit = EtaDatabaseHelper.getInstance(this).findEnclosingUnitById(unitId);

		// EGYEDI hides the count title and shows the external id; CSOPORTOS hides the external id
		// title instead.
		switch (ProcessingMode.valueOf(unit.type)) {
		case EGYEDI:
			findViewById(R.id.dbTitle).setVisibility(View.GONE);
			((TextView) findViewById(R.id.kulsoAzon)).setText(item.externalId != null ? item.externalId : "");
			break;

		case CSOPORTOS:
			findViewById(R.id.kulsoAzonTitle).setVisibility(View.GONE);
			List<ItemRecord> stock = EtaDatabaseHelper.getInstance(this).findStockByParentWoodTypeDiameter(unitId, item.speciesCode,
					item.diameter);
			picker = ((NumberPicker) findViewById(R.id.npDb));
			picker.setMinValue(0);
			// The maximum is the total of the single stock record matching this species and
			// diameter; zero or several matches set the maximum to 0.
			if (stock.size() == 1) {
				picker.setMaxValue(stock.get(0).total);
			} else {
				picker.setMaxValue(0);
			}
			// Negates the stored count for display, so -4 shows as 4.
			picker.setValue(-item.count);
			picker.setWrapSelectorWheel(false);
			ViewValueUtils.tintPickerDivider(picker);
			break;
		}

		// Show the Up button in the action bar.
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_keszletmozgas_tetel_felvetele, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finishWithResult();
			break;
		// Saving also closes the screen through saveChanges.
		case R.id.action_save:
			saveChanges();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

}
