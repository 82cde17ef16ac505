/*
 * A screen that adds a batch of items to one stock movement, one item for each value in a numeric
 * range. The user picks a start, an end and a step with number pickers, and chooses a species from
 * an autocomplete list. The intent supplies the movement, unit and place ids and a search text.
 * After validation and confirmation, it saves the species on the movement, inserts or merges one
 * item per value, and recalculates the movement's volume. Every exit path returns the ids and
 * search text to the caller through finishWithResult.
 */
package hu.melrevel.eta.bevetelezes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.NumberPicker;

import hu.melrevel.eta.R;
import hu.melrevel.eta.model.StockItem;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.util.AutoCompleteZeroHackTextView;
import hu.melrevel.eta.util.ChoiceType;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.eta.util.VolumeCalculator;
import hu.melrevel.eta.util.ViewValueUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Keszletmozgashoz tartozo tetelek csoportos elokeszitese megadott tartomanyban, lepeskozzel
 */
public class CsoportosElokeszitesActivity extends Activity {
    private AutoCompleteZeroHackTextView fafajInput;
    private NumberPicker stepPicker;
    private NumberPicker fromPicker;
    private NumberPicker toPicker;
    private Long movementId;
    private Long unitId;
    private Long placeId;
    private String[] fafajNames;
    /**
     * Taken from the launching intent and handed back unchanged, so the caller can restore its own
     * search.
     */
    private String searchText;

    /**
     * Sends back the search text and the three ids with result code 1, then closes. It is used by
     * the back button, the up button and a confirmed save.
     */
    protected void finishWithResult(){
        Intent returnIntent = new Intent();
        returnIntent.putExtra("search", searchText);
        returnIntent.putExtra("befoglaloEgysegId", this.unitId);
        returnIntent.putExtra("keszlethelyId", this.placeId);
        returnIntent.putExtra("keszletmozgasId", this.movementId);
        setResult(1, returnIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_csoportos_elokeszites);

        // Missing extras default to 0.
        movementId = getIntent().getLongExtra("keszletmozgasId", 0L);
        placeId = getIntent().getLongExtra("keszlethelyId", 0L);
        unitId = getIntent().getLongExtra("befoglaloEgysegId", 0L);
        searchText = getIntent().getStringExtra("search");

        // Loaded only to read projectCode, which sets the lowest allowed start value.
        final StockMovement movement = EtaDatabaseHelper.getInstance(this).loadMovementById(movementId);

        stepPicker = (NumberPicker)findViewById(R.id.npStep);
        // Step ranges from 1 to 20 and starts at 2.
        stepPicker.setMinValue(1);
        stepPicker.setMaxValue(20);
        stepPicker.setValue(2);
        stepPicker.setWrapSelectorWheel(false);
        ViewValueUtils.tintPickerDivider(stepPicker);
        stepPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            }
        });

        fromPicker = (NumberPicker)findViewById(R.id.npFrom);
        // When projectCode equals this fixed text, the range may start at 0; otherwise the minimum
        // start is 1.
        fromPicker.setMinValue("Cs\u00facs\u00e1tm\u00e9r\u0151".equals(movement.projectCode)?0:1);
        fromPicker.setMaxValue(200);
        fromPicker.setValue(12);
        fromPicker.setWrapSelectorWheel(false);
        ViewValueUtils.tintPickerDivider(fromPicker);
        fromPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Keeps the start below the end. If the start reaches or passes the end, the end
                // is pushed one step beyond it. For example, with step 2, moving the start to 50
                // while the end is 50 sets the end to 52.
                if (newVal>=toPicker.getValue()){
                    toPicker.setValue(newVal+stepPicker.getValue());
                }
            }
        });

        toPicker = (NumberPicker)findViewById(R.id.npTo);
        toPicker.setMinValue(1);
        toPicker.setMaxValue(200);
        toPicker.setValue(50);
        toPicker.setWrapSelectorWheel(false);
        ViewValueUtils.tintPickerDivider(toPicker);
        toPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // The mirror rule: if the end drops to or below the start, the start is pulled one
                // step below it. For example, with step 2, moving the end to 12 while the start is
                // 12 sets the start to 10.
                if (newVal<=fromPicker.getValue()){
                    fromPicker.setValue(newVal-stepPicker.getValue());
                }
            }
        });

        List<String> fafajok = EtaDatabaseHelper.getInstance(this).listNamesByChoiceType(ChoiceType.FAFAJ_CSOPORTOS);
        // Copied into an array that backs both the suggestion adapter and the exact-match check on
        // save.
        fafajNames = new String[fafajok.size()];
        for (int i=0;i<fafajok.size();i++){
            fafajNames[i] = fafajok.get(i);
        }

        fafajInput = (AutoCompleteZeroHackTextView) findViewById(R.id.fafajAutoComplete);

        final ArrayAdapter<String> fafajAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, fafajNames);
        fafajInput.setThreshold(0);
        fafajInput.setAdapter(fafajAdapter);

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ftb_add, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finishWithResult();
                break;

            case R.id.action_save:
                // The input is upper-cased and must equal a list entry exactly. Otherwise an alert
                // is shown and nothing is saved.
                final String fafaj = fafajInput.getText().toString().toUpperCase();
                if (!Arrays.asList(fafajNames).contains(fafaj)){
                    AlertDialog fafajAlert = new AlertDialog.Builder(this)
                    .setTitle(R.string.alert)
                    .setMessage(R.string.alert_fafaj_msg)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {}
                    })
                    .show();
                    break;
                }

                AlertDialog ask = new AlertDialog.Builder(CsoportosElokeszitesActivity.this)
                .setTitle(R.string.alert)
                .setMessage(R.string.alert_csoportos_elokeszetes_msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                        // The movement's species is updated before the items are created, so it
                        // matches the species given to every new item.
                        EtaDatabaseHelper.getInstance(CsoportosElokeszitesActivity.this).updateFafaj(movementId, fafaj);

                        int step = stepPicker.getValue();
                        int ctr = fromPicker.getValue();
                        int max = toPicker.getValue();

                        // a tartomany minden lepeskozonkenti ertekere uj tetel keszul
                        for (int j=ctr;j<=max;j+=step){
                            StockItem item = new StockItem();
                            item.stockMovementId = movementId;
                            // Each new item starts with a count of zero, uses the loop value as
                            // its diameter, and carries the chosen species.
                            // insertOrMergeMovementItemBySpecies receives the species separately
                            // as well.
                            item.count = 0;
                            item.diameter = j;
                            item.speciesCode = fafaj;
                            EtaDatabaseHelper.getInstance(CsoportosElokeszitesActivity.this).insertOrMergeMovementItemBySpecies(item, fafaj);
                        }

                        // Runs once, after all items are stored, so the volume reflects the whole
                        // batch.
                        VolumeCalculator.recalcRecord(CsoportosElokeszitesActivity.this, movementId);
                        finishWithResult();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                })
                .show();


                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
