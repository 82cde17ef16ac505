/*
 * Shows the reprocessing entries of one stock movement in an expandable list, and drives the
 * screens that add, open, delete and print them. Child screens start with request code 1 and get
 * the search text, location, enclosing unit and movement ids as extras. onActivityResult reads
 * those ids back into the shared inherited fields, then refreshes the list and title. Printing
 * first checks that the average unit price stays within a tolerance read from preferences for the
 * movement's batchExtra. If the movement is not yet finalized, it is then stamped and closed, and
 * its items are split into new enclosing units before the receipt goes to the Bluetooth printer.
 */
package hu.melrevel.eta.atdolgoz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import hu.melrevel.eta.Eta;
import hu.melrevel.eta.R;
import hu.melrevel.eta.model.EnclosingUnit;
import hu.melrevel.eta.model.ForestArea;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.keszlet.KeszletHelper;
import hu.melrevel.eta.print.BluetoothPrinter;
import hu.melrevel.eta.print.ReceiptFormatter;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.eta.util.ExpandableExpandHackListView;
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.eta.util.ViewValueUtils;
import hu.melrevel.module.common.AppUtils;

import java.util.List;

public class KeszletmozgasAtdolgozActivity extends AtdolgozBaseActivity {
	/**
	 * A print failure only shows a toast, and the screen returns to the list whether or not
	 * printing worked.
	 */
	private void printDocument() {
		try {
			BluetoothPrinter.print(this, ReceiptFormatter.formatDocumentById(this, movementId));
		} catch (Exception e) {
			Toast.makeText(KeszletmozgasAtdolgozActivity.this, R.string.printErrorMsg, Toast.LENGTH_SHORT).show();
		}

		// finalize the process
		returnToList();
	}

	// helper and interface elements
	private AtdolgozGroupAdapter adapter;

	/**
	 * Adds the tolerance to the title as a whole percentage, so 0.5 becomes "TH: 50%". A negative
	 * tolerance means no entry was configured, and the title is left unchanged.
	 */
	private void updateTitle() {
		double eltV = getTolerance();
		if (eltV >= 0) {
			((TextView) findViewById(R.id.bizonylat))
					.setText(getString(R.string.atdolgozasok) + " (TH: " + ((int) (eltV * 100)) + "%)");
		}
	}

	/**
	 * Reloads the movement, which also refreshes the shared movement field. It then parses the
	 * ATDOLGOZAS_ELTERES preference as ';'-separated code:percent pairs. The pair whose code
	 * equals movement.batchExtra gives its percent divided by 100, and if several match, the last
	 * one wins. For example, "A:10;B:20" with batchExtra "B" returns 0.2, and no match leaves -1.
	 */
	public double getTolerance() {
		movement = EtaDatabaseHelper.getInstance(this).loadMovementById(movementId);
		String ELTERES = Eta.getInstance().preferences.getString("ATDOLGOZAS_ELTERES", "");
		String ETERES[] = ELTERES.split(";");

		double eltV = -1;
		for (int i = 0; i < ETERES.length; i++) {
			String ev[] = ETERES[i].split(":");
			if (ev[0].equals(movement.batchExtra)) {
				eltV = Double.parseDouble(ev[1]) / 100;
			}
		}
		return eltV;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// získjuk vissza a paramétereket
		adapter.notifyDataSetChanged();
		// Child screens send the ids back, so they are restored here; a missing extra becomes 0.
		unitId = data.getLongExtra("befoglaloEgysegId", 0);
		search = data.getStringExtra("search");
		stockPlaceId = data.getLongExtra("keszlethelyId", 0);
		movementId = data.getLongExtra("keszletmozgasId", 0);
		Long reprocessMovementId = data.getLongExtra("atdolgozKeszletmozgasId", 0);
		// updateTitle goes through getTolerance, so this also reloads the movement after the child
		// screen's changes.
		updateTitle();
		// Result code 2 reopens the details screen for the returned reprocessing entry, again with
		// request code 1, so this handler runs once more when that screen closes.
		if (resultCode == 2) {
			// reopen the details screen of the returned movement
			Intent intent = new Intent(this, AtdolgozasKeszletmozgasDetailsActivity.class);
			intent.putExtra("search", search);
			intent.putExtra("keszlethelyId", stockPlaceId);
			intent.putExtra("befoglaloEgysegId", unitId);
			intent.putExtra("keszletmozgasId", movementId);
			intent.putExtra("atdolgozKeszletmozgasId", reprocessMovementId);
			startActivityForResult(intent, 1);
		}
	}

	public void onAddClick(View view) {
		// The clicked view's tag holds the enclosing unit type, passed on as befoglaloEgysTipus.
		String befoglaloTipus = (String) view.getTag();

		Intent intent = new Intent(this, AtdolgozasKeszletmozgasFelveteleActivity.class);
		intent.putExtra("search", search);
		intent.putExtra("keszlethelyId", stockPlaceId);
		intent.putExtra("befoglaloEgysegId", unitId);
		intent.putExtra("keszletmozgasId", movementId);
		// Passes 0 here, where opening an existing entry from the list passes that entry's id.
		intent.putExtra("atdolgozKeszletmozgasId", 0L);
		intent.putExtra("befoglaloEgysTipus", befoglaloTipus);
		startActivityForResult(intent, 1);

	}

	@Override
	public void onBackPressed() {
		// Reports result 1 to the caller before the default back handling runs.
		finishWithResult(1);
		super.onBackPressed();
	}

	public void onBizonylatNyomtatasClick(View view) {
		movement = EtaDatabaseHelper.getInstance(this).loadMovementById(movementId);

		// Only the first value of this list is used, as the average unit price of the processed
		// items.
		List<Double> arak = (List) EtaDatabaseHelper.getInstance(this).sumQuantityAndCount(movementId);

		Double egysegAr = arak.get(0);
		Double atlag = Math.abs(movement.unitPrice);

		// The absolute difference must not exceed tolerance times the movement's absolute unit
		// price. For example, with price 1000 and tolerance 0.1, an average of 1080 differs by 80
		// and passes (80 ≤ 100), while 1150 differs by 150 and is rejected.
		Double elteres = Math.abs(egysegAr - atlag);
		double atdEltV = getTolerance();

		// A negative tolerance means no pair matched batchExtra, so printing is blocked with a
		// message.
		if (atdEltV < 0) {
			Toast.makeText(this, R.string.alert_jogcim_msg, Toast.LENGTH_LONG).show();
			return;
		}
		// Written as a negated ≤ so that a NaN difference is also rejected.
		if (!(elteres <= ((atdEltV) * Math.abs(movement.unitPrice)))) {
			Toast.makeText(this, R.string.msg_atdolgozsa_elteres, Toast.LENGTH_LONG).show();
			return;
		}

		new AlertDialog.Builder(this).setMessage(R.string.bizonylatNyomtatasa)
				.setPositiveButton(R.string.bizonylatNyomtatasa, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// An orderLine of 0 means the movement is not finalized yet; any other
						// value only reprints the receipt.
						if (movement.orderLine == 0) {
							// not yet finalized: check the stock, stamp the movement and its items, then print
							EnclosingUnit unit = EtaDatabaseHelper.getInstance(
									KeszletmozgasAtdolgozActivity.this).findEnclosingUnitById(unitId);
							int check = KeszletHelper.checkStockAvailability(KeszletmozgasAtdolgozActivity.this,
									unit, movement, false);
							// -1 means the stock is sufficient. Any other value is shown as a
							// string resource id in the toast.
							if (check == -1) {
								// The movement gets orderLine 1, a timestamp as documentNumber and
								// the next voucher number as itemDescription. It is then saved and
								// closed, and stock is recalculated for the original enclosing
								// unit.
								movement.orderLine = 1;
								movement.documentNumber = AppUtils.currentStamp();
								String actual = EtaDatabaseHelper
										.getInstance(KeszletmozgasAtdolgozActivity.this).nextVoucherNumber();
								movement.itemDescription = actual;
								EtaDatabaseHelper.getInstance(KeszletmozgasAtdolgozActivity.this)
										.updateMovement(movement);
								EtaDatabaseHelper.getInstance(KeszletmozgasAtdolgozActivity.this)
										.markStockMovementClosed(movementId);
								ForestArea stockPlace = EtaDatabaseHelper
										.getInstance(KeszletmozgasAtdolgozActivity.this).findLocationById(
												stockPlaceId);
								KeszletHelper.updateStockItems(stockPlace.orgUnits, stockPlaceId,
										unitId, KeszletmozgasAtdolgozActivity.this);
								List<StockMovement> items = EtaDatabaseHelper
										.getInstance(KeszletmozgasAtdolgozActivity.this).listProcessingByMovement(
												movementId);
								for (StockMovement item : items) {
									// Each processing item copies the voucher number, orderLine
									// and documentNumber of the parent movement.
									item.itemDescription = actual;
									item.orderLine = movement.orderLine;
									item.documentNumber = movement.documentNumber;
									// each item gets its own enclosing unit
									String location = EtaDatabaseHelper
											.getInstance(KeszletmozgasAtdolgozActivity.this).nextEnclosingUnitCode(
													stockPlaceId);
									// The new unit takes the original unit's storage location and
									// coordinates, plus the item's own batchCode and the next free
									// unit code.
									EnclosingUnit accounted = new EnclosingUnit(0L, unit.storageLocationId,
											item.batchCode, location, unit.xCoord, unit.yCoord, 1, null,
											1);
									Long accId = EtaDatabaseHelper
											.getInstance(KeszletmozgasAtdolgozActivity.this).insertEnclosingUnit(
													accounted);
									// orderId links the item to its new enclosing unit before the
									// item is saved, closed and its stock recalculated.
									item.orderId = accId;
									EtaDatabaseHelper.getInstance(KeszletmozgasAtdolgozActivity.this)
											.updateMovement(item);
									EtaDatabaseHelper.getInstance(KeszletmozgasAtdolgozActivity.this)
											.markStockMovementClosed(item.id);
									KeszletHelper.updateStockItems(stockPlace.orgUnits, stockPlaceId,
											accId, KeszletmozgasAtdolgozActivity.this);
								}
								// Printing runs only after all database updates, and printDocument
								// then returns to the list.
								printDocument();
							} else {
								Toast.makeText(KeszletmozgasAtdolgozActivity.this, check, Toast.LENGTH_SHORT).show();
							}
						} else {
							printDocument();
						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

					}
				}).show();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_keszletmozgas_atdolgoz);

		ExpandableExpandHackListView listView = (ExpandableExpandHackListView) findViewById(R.id.list);
		// The adapter is built from movementId as it stands when onCreate runs.
		adapter = new AtdolgozGroupAdapter(this, movementId);
		listView.setAdapter(adapter);

		updateTitle();

		// ListView Item Click Listener
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
					long id) {
				// This child's id is passed on as atdolgozKeszletmozgasId to whichever screen
				// opens.
				StockMovement parentItem = (StockMovement) adapter.getChild(groupPosition, childPosition);

				// the first group opens the screen matching the unit's processing mode
				Intent intent = null;
				// Children of any other group open the details screen. In the first group,
				// CSOPORTOS and EGYEDI share the group screen and SARANG has its own.
				if (groupPosition != 0) {
					intent = new Intent(KeszletmozgasAtdolgozActivity.this,
							AtdolgozasKeszletmozgasDetailsActivity.class);
				} else {
					EnclosingUnit selectedUnit = EtaDatabaseHelper.getInstance(
							KeszletmozgasAtdolgozActivity.this).findEnclosingUnitById(unitId);
					// selectedUnit.type must be the name of a ProcessingMode constant, or valueOf
					// throws.
					switch (ProcessingMode.valueOf(selectedUnit.type)) {

					case CSOPORTOS:
					case EGYEDI:
						intent = new Intent(KeszletmozgasAtdolgozActivity.this,
								CsoportosAtdolgozasActivity.class);
						break;

					case SARANG:
						intent = new Intent(KeszletmozgasAtdolgozActivity.this,
								SarangAtdolgozasActivity.class);
						break;
					}
				}
				intent.putExtra("search", search);
				intent.putExtra("keszlethelyId", stockPlaceId);
				intent.putExtra("befoglaloEgysegId", unitId);
				intent.putExtra("keszletmozgasId", movementId);
				intent.putExtra("atdolgozKeszletmozgasId", parentItem.id);
				startActivityForResult(intent, 1);
				// Returning false reports the click as not consumed, so the list's default
				// handling still runs.
				return false;
			}
		});
		ViewValueUtils.showStockInfo(unitId, this);

		// Show the Up button in the action bar.
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	public void onDeleteClick(View v) {
		new AlertDialog.Builder(this).setMessage(R.string.keszletvaltozasTorlese)
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Deletes the whole movement by id once confirmed; Cancel does nothing.
						EtaDatabaseHelper.getInstance(KeszletmozgasAtdolgozActivity.this).deleteMovement(movementId);
						returnToList();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				}).show();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The Up button acts like back and reports result 1.
			finishWithResult(1);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
