/*
 * Collects and saves one stock movement for an enclosing unit; which inputs show and which
 * movement columns they fill depend on the ProcessingMode named by befoglaloTipus. onCreate
 * resolves that mode, fills the species and selection autocomplete lists from the database, shows
 * or hides inputs, and either prepares a new StockMovement with defaults or shows a stored one.
 * saveMovement, reached from the click handler or the save menu item, reads the inputs back into
 * the inherited movement field. It then validates the three text inputs against their lists and
 * inserts or updates the record before finishing with a result code.
 */
package hu.melrevel.eta.atdolgoz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import hu.melrevel.eta.R;
import hu.melrevel.eta.model.EnclosingUnit;
import hu.melrevel.eta.model.ForestArea;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.util.AutoCompleteZeroHackTextView;
import hu.melrevel.eta.util.ChoiceType;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.eta.util.LocationType;
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.eta.util.ProductionOperation;
import hu.melrevel.eta.util.VolumeCalculator;
import hu.melrevel.eta.util.ViewValueUtils;
import hu.melrevel.module.common.AppUtils;

import java.util.Arrays;
import java.util.List;

/**
 * A feldolgozott készletből készletmozgás rögzítése
 * 
 */
public class AtdolgozasKeszletmozgasFelveteleActivity extends	AtdolgozBaseActivity {

	/**
	 * Each autocomplete input is paired with a names array; onCreate uses the array to feed the
	 * input's adapter, and saveMovement accepts only text found in it.
	 */
	private AutoCompleteZeroHackTextView fafajInput;
	private String[] fafajNames;
    private AutoCompleteZeroHackTextView atmeroTipusInput;
    private String[] atmeroTipusNames;
	private AutoCompleteZeroHackTextView valasztekInput;
	private String[] valasztekNames;
	/**
	 * Loaded in onCreate from stockPlaceId; its type decides whether saveMovement reads the
	 * szarmazas field and how the origin text is prefilled for a new record.
	 */
	private ForestArea keszlethely;
	private EnclosingUnit befoglaloUnit;
	/**
	 * Holds the name of a ProcessingMode constant; ProcessingMode.valueOf on it runs in nearly
	 * every branch, so it must name one of the four constants handled in the switches.
	 */
	private String befoglaloTipus;

	/**
	 * Click handler that goes straight into saveMovement, the same path as the save menu item.
	 */
	public void onBizonylatNyomtatasClick(View view) {
		saveMovement();
	}
	
	/**
	 * Fafaj gombok megjelenítése
	 */
	private void showFafajButtons() {
		// Loads the species already recorded for this unit and mode; the loop stops at the id
		// array length, so at most four become shortcut buttons. Example: six species give buttons
		// for the first four only, and an empty list leaves the group as the layout defines it.
		List<String> species = EtaDatabaseHelper.getInstance(this).listSpeciesByUnit(unitId, befoglaloTipus);
		final int[] speciesGyvId = { R.id.fafajGyv1, R.id.fafajGyv2, R.id.fafajGyv3, R.id.fafajGyv4, };
		final int[] speciesGyvTVId = { R.id.fafajGyv1TV, R.id.fafajGyv2TV,	R.id.fafajGyv3TV, R.id.fafajGyv4TV, };
		if (species.size() > 0) {
			findViewById(R.id.fafajGyvGroup).setVisibility(View.VISIBLE);
			for (int i = 0; i < species.size() && i < speciesGyvId.length; i++) {
				final View view = findViewById(speciesGyvId[i]);
				view.setVisibility(View.VISIBLE);
				// The name rides on the view's tag, so the click listener copies exactly this
				// entry into the species input.
				view.setTag(species.get(i));
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						fafajInput.setText(v.getTag().toString());
					}
				});
				TextView label = (TextView) findViewById(speciesGyvTVId[i]);
				label.setVisibility(View.VISIBLE);
				label.setText(species.get(i));
			}
		}
	}

	/**
	 * Választék gombok megjelenítése
	 */
	private void showValasztekButtons() {
		// Same scheme as showFafajButtons but with two slots: three selections produce buttons for
		// the first two only.
		List<String> valasztek = EtaDatabaseHelper.getInstance(this).listSelectionsByUnit(unitId, befoglaloTipus);
		final int[] valasztekGyvId = { R.id.valasztekGyv1, R.id.valasztekGyv2, };
		final int[] valasztekGyvTVId = { R.id.valasztekGyv1TV, R.id.valasztekGyv2TV, };
		if (valasztek.size() > 0) {
			findViewById(R.id.valasztekGyvGroup).setVisibility(View.VISIBLE);
			for (int i = 0; i < valasztek.size() && i < valasztekGyvId.length; i++) {
				final View view = findViewById(valasztekGyvId[i]);
				view.setVisibility(View.VISIBLE);
				view.setTag(valasztek.get(i));
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						valasztekInput.setText(v.getTag().toString());
					}
				});
				TextView label = (TextView) findViewById(valasztekGyvTVId[i]);
				label.setVisibility(View.VISIBLE);
				label.setText(valasztek.get(i));
			}
		}
	}

	/**
	 * A készletmozgás mentése
	 */
	private void saveMovement() {
        // For any location type other than T the origin text is read back into storageCode; for T,
        // storageCode keeps the value derived from the location name in onCreate or loaded with
        // the record.
        if (!LocationType.T.toString().equals(keszlethely.type)) {
			movement.storageCode = ViewValueUtils.readText(this, R.id.szarmazas);
		}
        // CSOPORTOS and EGYEDI keep only hosszusag; SARANG and APRITEK also store magassag in
        // quantityUnit and szelesseg in quantityTo, the same columns onCreate reads them back from
        // when editing.
        switch (ProcessingMode.valueOf(befoglaloTipus)) {
            case CSOPORTOS:
            case EGYEDI:
			    movement.quantityFrom = ViewValueUtils.readInt(this, R.id.hosszusag);
                break;
            case SARANG:
            case APRITEK:
                movement.quantityFrom = ViewValueUtils.readInt(this, R.id.hosszusag);
                movement.quantityUnit = ViewValueUtils.readInt(this, R.id.magassag);
                movement.quantityTo = ViewValueUtils.readInt(this, R.id.szelesseg);
                break;
        }
		// Species text is upper-cased before the lookup, so lower-case typing still matches an
		// upper-case list entry; the selection and atmeroTipus texts must match their lists
		// exactly, including case.
		String fafajInputText = fafajInput.getText().toString().toUpperCase();
		String valasztekInputText = valasztekInput.getText().toString();
        String atmeroTipusInputText = atmeroTipusInput.getText().toString();

		// Checks run in order and only the first failure shows a dialog, after which nothing is
		// saved and the form stays open. The species check is skipped for CSOPORTOS, and the
		// atmeroTipus check applies only to CSOPORTOS and EGYEDI.
		if (!Arrays.asList(fafajNames).contains(fafajInputText) && !ProcessingMode.CSOPORTOS.equals(ProcessingMode.valueOf(befoglaloTipus))) {
			new AlertDialog.Builder(this).setTitle(R.string.alert).setMessage(R.string.alert_fafaj_msg)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();

		} else if (!Arrays.asList(valasztekNames).contains(valasztekInputText)) {
			new AlertDialog.Builder(this).setTitle(R.string.alert).setMessage(R.string.alert_valasztek_msg)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();

        } else if (!Arrays.asList(atmeroTipusNames).contains(atmeroTipusInputText) &&
                   (ProcessingMode.CSOPORTOS.toString().equals(befoglaloTipus) || ProcessingMode.EGYEDI.toString().equals(befoglaloTipus)) ) {
            new AlertDialog.Builder(this).setTitle(R.string.alert).setMessage(R.string.alert_atmeroTipus_msg)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();

		} else {
            // Reached only after all checks passed; the fields shared by every mode are written
            // before the mode-specific ones.
            movement.orderCode = valasztekInputText;
            movement.extraTwo = ViewValueUtils.readText(this, R.id.fafajEgyedi);
            Double count = 0.0;
            // customerName receives the species in every mode except CSOPORTOS. SARANG and APRITEK
            // compute a quantity into unitPrice; the two modes use different calculator methods,
            // and a result of 0.0 stops the save with a toast.
            switch (ProcessingMode.valueOf(befoglaloTipus)) {
                case CSOPORTOS:
                    movement.projectCode = atmeroTipusInputText;
                    break;
                case EGYEDI:
                    movement.customerName = fafajInputText;
                    movement.projectCode = atmeroTipusInputText;
                    movement.phase = ViewValueUtils.readInt(this, R.id.atmero);
                    break;
                case SARANG:
                    movement.customerName = fafajInputText;
                    count = VolumeCalculator.calcCost(this, movement);
                    // equals on the boxed Double matches only exactly 0.0, so any other result,
                    // however small, is accepted and stored.
                    if (count.equals(0.0)) {
                        Toast.makeText(this, R.string.msg_parameter_mennyiseg_hiba, Toast.LENGTH_LONG).show();
                        return;
                    }
                    movement.unitPrice = count;
                    break;
                case APRITEK:
                    movement.customerName = fafajInputText;
                    count = VolumeCalculator.calcApritekVolume(movement);
                    if (count.equals(0.0)) {
                        Toast.makeText(this, R.string.msg_parameter_mennyiseg_hiba, Toast.LENGTH_LONG).show();
                        return;
                    }
                    movement.unitPrice = count;
                    break;
            }

			// Zero means a new record: the id returned by the insert is kept in
			// reprocessMovementId. The result code is 2 for CSOPORTOS and EGYEDI and 3 for the
			// other modes; updating an existing record finishes with 1.
			if (0L == reprocessMovementId) {
				reprocessMovementId = EtaDatabaseHelper.getInstance(this).insertMovement(movement);
                if (ProcessingMode.CSOPORTOS.equals(ProcessingMode.valueOf(befoglaloTipus)) || ProcessingMode.EGYEDI.equals(ProcessingMode.valueOf(befoglaloTipus))) {
                    finishWithResult(2);
                } else {
                    finishWithResult(3);
                }
			} else {
				EtaDatabaseHelper.getInstance(this).updateMovement(movement);
				finishWithResult(1);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_atdolgozas_keszletmozgas_felvetele);
		// Both lookups run once per creation; keszlethely.type and befoglaloUnit.identifier are
		// read later in this method without null checks.
		keszlethely = EtaDatabaseHelper.getInstance(this).findLocationById(stockPlaceId);
		befoglaloUnit = EtaDatabaseHelper.getInstance(this).findEnclosingUnitById(unitId);
		befoglaloTipus = getIntent().getStringExtra("befoglaloEgysTipus");
		// When a movement is loaded, its batchCode replaces the intent extra, so an edited record
		// keeps the mode it was saved with.
		if (reprocessMovementId != 0L) {
			movement = EtaDatabaseHelper.getInstance(this).loadMovementById(reprocessMovementId);
		}
		if (movement != null) {
            befoglaloTipus = movement.batchCode;
		}
		
		// Az összes fafaj / választék lekérdezése
		ChoiceType choice = null;
        // Each of the four modes maps to its own species choice list; the selection list below is
        // chosen the same way.
        switch (ProcessingMode.valueOf(befoglaloTipus)) {
            case CSOPORTOS:
                choice = ChoiceType.FAFAJ_CSOPORTOS;
                break;
            case EGYEDI:
                choice = ChoiceType.FAFAJ_EGYEDI;
                break;
            case SARANG:
                choice = ChoiceType.FAFAJ_SARANG;
                break;
            case APRITEK:
                choice = ChoiceType.FAFAJ_APRITEK;
                break;
        }
		List<String> fafajList = EtaDatabaseHelper.getInstance(this).listNamesByChoiceType(choice);
		// Copied into an array because both the adapter and the Arrays.asList checks in
		// saveMovement use it.
		fafajNames = new String[fafajList.size()];
		for (int i = 0; i < fafajList.size(); i++) {
			fafajNames[i] = fafajList.get(i);
		}

		fafajInput = (AutoCompleteZeroHackTextView) findViewById(R.id.fafajAutoComplete);
		ArrayAdapter<String> fafajAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, fafajNames);
		fafajInput.setThreshold(0);
		fafajInput.setAdapter(fafajAdapter);

		choice = null;
        switch (ProcessingMode.valueOf(befoglaloTipus)) {
            case CSOPORTOS:
                choice = ChoiceType.VALASZTEK_MAGLYA;
                break;
            case EGYEDI:
                choice = ChoiceType.VALASZTEK_EGYEDI;
                break;
            case SARANG:
                choice = ChoiceType.VALASZTEK_SARANG;
                break;
            case APRITEK:
                choice = ChoiceType.VALASZTEK_APRITEK;
                break;
        }

		List<String> valasztekList = EtaDatabaseHelper.getInstance(this).listNamesByChoiceType(choice);
		valasztekNames = new String[valasztekList.size()];
		for (int i = 0; i < valasztekList.size(); i++) {
			valasztekNames[i] = valasztekList.get(i);
		}
		valasztekInput = (AutoCompleteZeroHackTextView) findViewById(R.id.valasztekAutoComplete);
		ArrayAdapter<String> valasztekAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, valasztekNames);
		valasztekInput.setThreshold(0);
		valasztekInput.setAdapter(valasztekAdapter);

        // az ATMERŐ TÍPUS mező kezelése
        atmeroTipusNames = getResources().getStringArray(R.array.atmeroTipus);

        atmeroTipusInput = (AutoCompleteZeroHackTextView) findViewById(R.id.atmeroTipusAutoComplete);
        ArrayAdapter<String> atmeroTipusAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, atmeroTipusNames);
        atmeroTipusInput.setThreshold(0);
        atmeroTipusInput.setAdapter(atmeroTipusAdapter);

		if (LocationType.T.toString().equals(keszlethely.type)) {
			findViewById(R.id.szarmazas).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.szarmazas).setVisibility(View.VISIBLE);
		}
		
		// CSOPORTOS hides width, height and the species title; EGYEDI hides width, height and
		// length. Both show the atmeroTipus input, while SARANG and APRITEK keep the layout's own
		// visibility.
		if (ProcessingMode.CSOPORTOS.equals(ProcessingMode.valueOf(befoglaloTipus))) {
			findViewById(R.id.szelesseg).setVisibility(View.GONE);
			findViewById(R.id.magassag).setVisibility(View.GONE);
			findViewById(R.id.szelessegTV).setVisibility(View.GONE);
			findViewById(R.id.magassagTV).setVisibility(View.GONE);
			findViewById(R.id.atmeroTipusTV).setVisibility(View.VISIBLE);
			findViewById(R.id.keszlFafajTitle).setVisibility(View.GONE);
            atmeroTipusInput.setVisibility(View.VISIBLE);
		} else if (ProcessingMode.EGYEDI.equals(ProcessingMode.valueOf(befoglaloTipus))) {
            findViewById(R.id.szelesseg).setVisibility(View.GONE);
            findViewById(R.id.magassag).setVisibility(View.GONE);
            findViewById(R.id.szelessegTV).setVisibility(View.GONE);
            findViewById(R.id.magassagTV).setVisibility(View.GONE);
            findViewById(R.id.atmeroTipusTV).setVisibility(View.VISIBLE);
            findViewById(R.id.hosszusagTV).setVisibility(View.GONE);
            findViewById(R.id.hosszusag).setVisibility(View.GONE);
            atmeroTipusInput.setVisibility(View.VISIBLE);
        }

		// New record: a fresh StockMovement tagged with the mode in batchCode, the value the edit
		// path reads back to choose its mode.
		if (reprocessMovementId == 0L) {
			movement = new StockMovement();
            movement.batchCode = befoglaloTipus;
			// No species shortcuts for CSOPORTOS, matching saveMovement, which does not check the
			// species in that mode.
			if (!ProcessingMode.CSOPORTOS.equals(ProcessingMode.valueOf(befoglaloTipus))) {
				showFafajButtons();
			}
			showValasztekButtons();
            // Prefills editable defaults per mode, and EGYEDI also sets status to 1; CSOPORTOS
            // gets no prefilled values.
            switch (ProcessingMode.valueOf(befoglaloTipus)) {
                case EGYEDI:
                    movement.status = 1;
                    ViewValueUtils.setIntText(this, R.id.atmero, 50);
                    break;
                case SARANG:
                    ViewValueUtils.setIntText(this, R.id.hosszusag, 600);
                    ViewValueUtils.setIntText(this, R.id.szelesseg, 100);
                    ViewValueUtils.setIntText(this, R.id.magassag, 170);
                    break;
                case APRITEK:
                    ViewValueUtils.setIntText(this, R.id.hosszusag, 340);
                    ViewValueUtils.setIntText(this, R.id.szelesseg, 100);
                    ViewValueUtils.setIntText(this, R.id.magassag, 100);
                    break;
            }
			// partNumber holds the creation stamp shown in datumTitle; createdAt takes the
			// inherited movementId, and customerCode marks the record with the TERMELESATDOLGOZAS
			// operation.
			movement.partNumber = AppUtils.currentStamp();
			((TextView) findViewById(R.id.datumTitle)).setText(AppUtils.formatStamp(movement.partNumber));
			movement.createdAt = movementId;
			movement.orderLine = 0;
			movement.customerCode = ProductionOperation.TERMELESATDOLGOZAS.toString();
			// A származás értéke a típusjelölő utótag levágásával
			if (LocationType.T.toString().equals(keszlethely.type)) {
				// Example: a location named "North - T" gives storageCode "North". Only type T
				// writes storageCode here; for K the stripped name is only shown, and saveMovement
				// reads it back from the field.
				movement.storageCode = keszlethely.name.replace("- " + LocationType.T.toString(), "").trim();
				ViewValueUtils.setStringText(this, R.id.szarmazas, movement.storageCode);
			} else if (LocationType.K.toString().equals(keszlethely.type)) {
				ViewValueUtils.setStringText(this, R.id.szarmazas, keszlethely.name.replace("- " + LocationType.K.toString(), "").trim());

			}
			if (getActionBar() != null) {
				getActionBar().setTitle(getString(R.string.keszletmozgasFelvetele));
			}
		} else {
			((TextView) findViewById(R.id.datumTitle)).setText(AppUtils.formatStamp(movement.partNumber));
            // Editing locks the inputs that saveMovement validates: all three for CSOPORTOS and
            // EGYEDI, only the selection for SARANG and APRITEK. Validation still runs on the
            // restored text when saving.
            switch (ProcessingMode.valueOf(befoglaloTipus)) {
                case EGYEDI:
                    ViewValueUtils.setIntText(this, R.id.atmero, movement.phase);
                    // nincs break: az EGYEDI a CSOPORTOS beállításait is megkapja
                case CSOPORTOS:
                    valasztekInput.setEnabled(false);
                    fafajInput.setEnabled(false);
                    atmeroTipusInput.setEnabled(false);
                    valasztekInput.setText(movement.orderCode);
                    fafajInput.setText(movement.customerName);
                    atmeroTipusInput.setText(movement.projectCode);
                    ViewValueUtils.setIntText(this, R.id.hosszusag, movement.quantityFrom);
                    break;
                case SARANG:
                case APRITEK:
                    valasztekInput.setEnabled(false);
                    valasztekInput.setText(movement.orderCode);
                    ViewValueUtils.setIntText(this, R.id.szelesseg, movement.quantityTo);
                    ViewValueUtils.setIntText(this, R.id.magassag, movement.quantityUnit);
                    break;
            }
			if (LocationType.T.toString().equals(keszlethely.type)) {
				ViewValueUtils.setStringText(this, R.id.szarmazas, movement.storageCode);
			} else {
				ViewValueUtils.setStringText(this, R.id.szarmazas, movement.storageCode);
			}
			// Species, selection and length are set again here for every mode, so SARANG and
			// APRITEK also get their stored values back.
			fafajInput.setText(movement.customerName);
			valasztekInput.setText(movement.orderCode);
			// partner3 shows extraOne, which saveMovement does not write; fafajEgyedi makes a
			// round trip through extraTwo.
			ViewValueUtils.setStringText(this,R.id.partner3,movement.extraOne);
			ViewValueUtils.setStringText(this, R.id.fafajEgyedi, movement.extraTwo);
			ViewValueUtils.setIntText(this,R.id.hosszusag,movement.quantityFrom);
			if (getActionBar() != null) {
				getActionBar().setTitle(getString(R.string.keszletmozgasModositisa));
			}
		}
		((TextView)findViewById(R.id.befoglaloEgyseg)).setText(befoglaloUnit.identifier);
		findViewById(R.id.szarmazasPart).setVisibility(View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_keszletmozgas_felvetele, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
		// Save consumes the event; any other item goes to the superclass.
		case R.id.action_save:
			saveMovement();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

}
