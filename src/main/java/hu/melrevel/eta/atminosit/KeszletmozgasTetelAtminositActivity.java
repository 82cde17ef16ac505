package hu.melrevel.eta.atminosit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.NumberPicker;

import hu.melrevel.eta.R;
import hu.melrevel.eta.model.StockItem;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.eta.util.VolumeCalculator;
import hu.melrevel.eta.util.ViewValueUtils;

/**
 * Lets the user set diameter (1–200, starts at 20) and piece count (1–1000, starts at 1) for one
 * stock item of movement keszletmozgasId, then hands the caller's ids back with result code 1.
 */
public class KeszletmozgasTetelAtminositActivity extends Activity {
	private String search;
	private Long keszletmozgasId;
	private Long befoglaloEgysegId;
	private Long keszlethelyId;
	private Long itemId;
	private StockItem item;
	private NumberPicker atmeroPicker;
	private NumberPicker dbPicker;

	private void saveItem()
	{
		item.diameter = atmeroPicker.getValue();
		item.count = dbPicker.getValue();
		// the piece count is stored as a negative value
		item.count = item.count * -1;
		if (itemId == 0L) {
			EtaDatabaseHelper.getInstance(this).insertOrMergeMovementItemByDiameter(item);
		} else {
			EtaDatabaseHelper.getInstance(this).updateMovementItem(item);
		}
		// Recalculation runs after the item is saved, and before the result is
		// returned, so the caller sees updated totals.
		VolumeCalculator.recalcRecord(this, keszletmozgasId);
		returnResult();
	}	
	
	private void returnResult() {
		Intent data = new Intent();
		data.putExtra("search", search);
		data.putExtra("keszletmozgasId", keszletmozgasId);
		data.putExtra("befoglaloEgysegId", befoglaloEgysegId);
		data.putExtra("keszlethelyId", keszlethelyId);
		// Every exit echoes the ids it was started with, so the caller can reopen the same list;
		// search is null when the caller sent none.
		this.setResult(1, data);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// The result is set before super, so the back key also delivers the ids.
		returnResult();
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_keszletmozgas_tetel_felvetele);
		// The shared layout also serves the reprocessing item editor; here only diameter and count apply.
		for (int id : new int[] {R.id.keszlFafajTitle, R.id.hosszusagTitle, R.id.belsoAzonTitle, R.id.kulsoAzonTitle, R.id.delete}) {
			findViewById(id).setVisibility(View.GONE);
		}
		Intent intent = getIntent();
		this.keszlethelyId = intent.getLongExtra("keszlethelyId", 0L);
		this.befoglaloEgysegId  = intent.getLongExtra("befoglaloEgysegId", 0L);
		this.keszletmozgasId = intent.getLongExtra("keszletmozgasId",0L);
		// A missing "id" extra reads as 0, which means a new item bound to the current movement.
		this.itemId = intent.getLongExtra("id", 0L);
		this.search  = intent.getStringExtra("search");
		
		if (this.itemId == 0L) {
			item = new StockItem();
			item.stockMovementId = this.keszletmozgasId;
		} else {
			item = EtaDatabaseHelper.getInstance(this).findMovementItem(itemId);
		}
		
		atmeroPicker = (NumberPicker) findViewById(R.id.npAtmero);
    	atmeroPicker.setMinValue(1);
    	atmeroPicker.setMaxValue(200);
    	atmeroPicker.setValue(this.itemId == 0L ? 20 : item.diameter);
    	// With wrapping off, scrolling past 200 stops there instead of jumping back to 1.
    	atmeroPicker.setWrapSelectorWheel(false);
    	ViewValueUtils.tintPickerDivider(atmeroPicker);
    	

		dbPicker = (NumberPicker) findViewById(R.id.npDb);
		dbPicker.setMinValue(1);
		dbPicker.setMaxValue(1000);
		// Wrapping off first, so a count of 0 opens at 1 instead of wrapping to 1000.
		dbPicker.setWrapSelectorWheel(false);
		dbPicker.setValue(this.itemId == 0L ? 1 : -item.count);
		ViewValueUtils.tintPickerDivider(dbPicker);
		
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
		boolean result;
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		case R.id.action_save:
			saveItem();
			result = true;
			break;
		case android.R.id.home:
			returnResult();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}		
		
		return result;
	}

	
}
