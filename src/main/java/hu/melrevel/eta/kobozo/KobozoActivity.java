/*
 * Lets the user choose a processing mode by its label, shows only the input fields that mode
 * needs, and computes a quantity from the entered measurements with VolumeCalculator, writing it
 * into the mennyiseg field. The choice in the input-type box drives everything. Its text watcher
 * sets selectedMode and listType, then a show method hides and clears all fields, reveals the
 * relevant ones and loads name lists from EtaDatabaseHelper. The calculate menu action works only
 * once a mode is chosen and accepts names only from the lists loaded for that mode. Leaving by
 * back or by the up arrow returns the search text received in the starting intent.
 */
package hu.melrevel.eta.kobozo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.util.AutoCompleteZeroHackTextView;
import hu.melrevel.eta.util.ChoiceType;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.eta.util.VolumeCalculator;
import hu.melrevel.eta.util.ViewValueUtils;

import java.util.Arrays;
import java.util.List;

public class KobozoActivity extends Activity {

    private AutoCompleteZeroHackTextView inputTypeView;
    private AutoCompleteZeroHackTextView woodTypeView;
    private AutoCompleteZeroHackTextView diameterTypeView;
    private AutoCompleteZeroHackTextView choiceView;

    /**
     * Received from the starting intent and handed back unchanged in the result.
     */
    private String searchText;

    /**
     * Labels offered in the mode dropdown; only APRITEK, EGYEDI and SARANG are listed.
     */
    private String[] typeNames;
    /**
     * Filled by the show methods from the database. updateQuantity uses it to reject species names
     * that are not in the current list.
     */
    private String[] woodTypes;
    private String[] diameterTypes;
    private String[] choices;

    /**
     * Stays null until the mode box holds a recognized label, and updateQuantity does nothing
     * while it is null.
     */
    private ProcessingMode selectedMode;
    /**
     * Chooses which name list the database returns for the species box. It is set together with
     * selectedMode.
     */
    ChoiceType listType;

    /**
     * Reports RESULT_FIRST_USER with the search text under the key "search", then finishes the
     * activity.
     */
    private void returnResult() {
        Intent intent = new Intent();
        intent.putExtra("search", searchText);
        setResult(RESULT_FIRST_USER, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Close the activity
        returnResult();

        // returnResult has already set the result and called finish before the default back
        // handling runs.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kobozo);

        Intent intent = getIntent();
        // Stays null if the caller supplied no such extra, and is passed back as it is.
        searchText = intent.getStringExtra("search");

        woodTypeView = (AutoCompleteZeroHackTextView) findViewById(R.id.fafajAutoComplete);
        choiceView = (AutoCompleteZeroHackTextView) findViewById(R.id.valasztekAutoComplete);
        diameterTypeView = (AutoCompleteZeroHackTextView) findViewById(R.id.atmeroTipusAutoComplete);

        typeNames = new String[3];
        typeNames[0] = ProcessingMode.APRITEK.getLabel();
        typeNames[1] = ProcessingMode.EGYEDI.getLabel();
        typeNames[2] = ProcessingMode.SARANG.getLabel();

        inputTypeView = (AutoCompleteZeroHackTextView) findViewById(R.id.befoegystipAutoComplete);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, typeNames);
        inputTypeView.setThreshold(0);
        inputTypeView.setAdapter(adapter);
        inputTypeView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Runs on every edit. If fromLabel returns null for partial or unknown text,
                // selectedMode becomes null and the visible fields stay as they were until a full
                // label is chosen again.
                selectedMode = ProcessingMode.fromLabel(s.toString());

                if (selectedMode != null) {
                    // Each branch sets listType before calling its show method, because the show
                    // methods read listType to query the species names.
                    switch (selectedMode) {
                        case CSOPORTOS:
                            listType = ChoiceType.FAFAJ_CSOPORTOS;
                            showWoodGroupFields();
                            break;
                        case EGYEDI:
                            listType = ChoiceType.FAFAJ_EGYEDI;
                            showWoodGroupFields();
                            break;
                        case APRITEK:
                            listType = ChoiceType.FAFAJ_APRITEK;
                            showApritekFields();
                            break;
                        case SARANG:
                            listType = ChoiceType.FAFAJ_SARANG;
                            showSarangFields();
                            break;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // Loaded here so the diameter-type list and its contains check work before any mode is
        // picked.
        diameterTypes = getResources().getStringArray(R.array.atmeroTipus);
        diameterTypeView = (AutoCompleteZeroHackTextView) findViewById(R.id.atmeroTipusAutoComplete);
        ArrayAdapter<String> adapterTipusAtmero = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, diameterTypes);
        diameterTypeView.setThreshold(0);
        diameterTypeView.setAdapter(adapterTipusAtmero);

        // The up arrow is handled in onOptionsItemSelected as android.R.id.home.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_kobozo, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        // The calculation and up-navigation items are consumed here, and any other item goes to
        // the base class.
        switch (item.getItemId()) {
            case R.id.action_szamol:
                updateQuantity();
                break;
            case android.R.id.home:
                returnResult();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Used for CSOPORTOS and EGYEDI, which need species, diameter type, diameter and length
     * inputs. It clears everything through hideAllFields, then rebuilds the species list for the
     * current listType.
     */
    public void showWoodGroupFields() {
        hideAllFields();

        findViewById(R.id.keszlFafajTitle).setVisibility(View.VISIBLE);
        findViewById(R.id.atmeroTipusTitle).setVisibility(View.VISIBLE);
        findViewById(R.id.atmeroGrpTitle).setVisibility(View.VISIBLE);
        findViewById(R.id.hosszusagGrpTitle).setVisibility(View.VISIBLE);

        List<String> list = EtaDatabaseHelper.getInstance(this).listNamesByChoiceType(listType);
        woodTypes = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            woodTypes[i] = list.get(i);
        }
        ArrayAdapter<String> adapterFafaj = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, woodTypes);
        woodTypeView.setThreshold(0);
        woodTypeView.setAdapter(adapterFafaj);

        diameterTypes = getResources().getStringArray(R.array.atmeroTipus);
        ArrayAdapter<String> adapterTipusAtmero = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, diameterTypes);
        diameterTypeView.setThreshold(0);
        diameterTypeView.setAdapter(adapterTipusAtmero);
    }

    /**
     * APRITEK needs only length, width and height, so no name lists are loaded and woodTypes keeps
     * whatever it held before.
     */
    public void showApritekFields() {
        hideAllFields();

        findViewById(R.id.hosszusagGrpTitle).setVisibility(View.VISIBLE);
        findViewById(R.id.szelessegTitle).setVisibility(View.VISIBLE);
        findViewById(R.id.magassagTitle).setVisibility(View.VISIBLE);
    }
    /**
     * SARANG shows species and choice along with length, width and height. The choice list always
     * comes from VALASZTEK_SARANG, whatever listType holds.
     */
    public void showSarangFields() {
        hideAllFields();

        findViewById(R.id.keszlFafajTitle).setVisibility(View.VISIBLE);
        findViewById(R.id.valasztekTitle).setVisibility(View.VISIBLE);
        findViewById(R.id.hosszusagGrpTitle).setVisibility(View.VISIBLE);
        findViewById(R.id.szelessegTitle).setVisibility(View.VISIBLE);
        findViewById(R.id.magassagTitle).setVisibility(View.VISIBLE);

        List<String> woodList = EtaDatabaseHelper.getInstance(this).listNamesByChoiceType(listType);
        woodTypes = new String[woodList.size()];
        for (int i = 0; i < woodList.size(); i++) {
            woodTypes[i] = woodList.get(i);
        }
        ArrayAdapter<String> adapterFafaj = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, woodTypes);
        woodTypeView.setThreshold(0);
        woodTypeView.setAdapter(adapterFafaj);

        List<String> choiceList = EtaDatabaseHelper.getInstance(this).listNamesByChoiceType(ChoiceType.VALASZTEK_SARANG);
        choices = new String[choiceList.size()];
        for (int i = 0; i < choiceList.size(); i++) {
            choices[i] = choiceList.get(i);
        }
        ArrayAdapter<String> adapterChoice = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, choices);
        choiceView.setThreshold(0);
        choiceView.setAdapter(adapterChoice);
    }

    /**
     * Each mode first checks that its needed inputs are present and, where names are used, that
     * they come from the loaded lists. If any check fails, the quantity field is left unchanged.
     */
    public void updateQuantity() {
        if (selectedMode != null) {
            Integer height = ViewValueUtils.readInt(this, R.id.magassag);
            Integer length = ViewValueUtils.readInt(this, R.id.hosszusag);
            Integer width = ViewValueUtils.readInt(this, R.id.szelesseg);
            Integer diameter = ViewValueUtils.readInt(this, R.id.atmero);
            String diamType = diameterTypeView.getText().toString();
            String woodType = woodTypeView.getText().toString();
            String choice = choiceView.getText().toString();

            StockMovement m = new StockMovement();

            switch (selectedMode) {
                case CSOPORTOS:
                case EGYEDI:
                    // Both list checks use exact string equality, so a species typed in a
                    // different letter case is rejected.
                    if (length != null && diameter != null && Arrays.asList(woodTypes).contains(woodType) && Arrays.asList(diameterTypes).contains(diamType)) {
                        Double quantity;
                        quantity = VolumeCalculator.calcGroupCost(this, diamType, diameter.intValue(), length.intValue(), woodType);

                        ((TextView)findViewById(R.id.mennyiseg)).setText(Double.toString(quantity));
                    }
                    break;
                case APRITEK:
                    if (length != null && width != null && height != null) {
                        // The StockMovement only carries measurements to VolumeCalculator and is
                        // not saved here. Height goes in quantityUnit, length in quantityFrom and
                        // width in quantityTo.
                        m.quantityUnit = height;
                        m.quantityFrom = length;
                        m.quantityTo = width;
                        Double quantity = VolumeCalculator.calcApritekVolume(m);
                        ((TextView)findViewById(R.id.mennyiseg)).setText(Double.toString(quantity));
                    }
                    break;
                case SARANG:
                    if (length != null && width != null && height != null && Arrays.asList(woodTypes).contains(woodType) && Arrays.asList(choices).contains(choice)) {
                        m.quantityUnit = height;
                        m.quantityFrom = length;
                        m.quantityTo = width;
                        // SARANG uses the same measurement mapping as APRITEK and also passes the
                        // species in customerName and the choice in orderCode.
                        m.customerName = woodType;
                        m.orderCode = choice;
                        Double quantity = VolumeCalculator.calcCost(this, m);
                        ((TextView)findViewById(R.id.mennyiseg)).setText(Double.toString(quantity));
                    }
                    break;
            }
        }
    }

    /**
     * Hides every optional field group and clears all inputs and the result. This keeps values
     * typed for one mode from feeding a calculation in another.
     */
    public void hideAllFields() {
        findViewById(R.id.keszlFafajTitle).setVisibility(View.GONE);
        findViewById(R.id.valasztekTitle).setVisibility(View.GONE);
        findViewById(R.id.hosszusagGrpTitle).setVisibility(View.GONE);
        findViewById(R.id.szelessegTitle).setVisibility(View.GONE);
        findViewById(R.id.magassagTitle).setVisibility(View.GONE);
        findViewById(R.id.atmeroTipusTitle).setVisibility(View.GONE);
        findViewById(R.id.atmeroGrpTitle).setVisibility(View.GONE);

        ((AutoCompleteZeroHackTextView)findViewById(R.id.fafajAutoComplete)).setText(null);
        ((AutoCompleteZeroHackTextView)findViewById(R.id.valasztekAutoComplete)).setText(null);
        ((AutoCompleteZeroHackTextView)findViewById(R.id.atmeroTipusAutoComplete)).setText(null);
        ((EditText)findViewById(R.id.hosszusag)).setText(null);
        ((EditText)findViewById(R.id.szelesseg)).setText(null);
        ((EditText)findViewById(R.id.magassag)).setText(null);
        ((EditText)findViewById(R.id.atmero)).setText(null);
        ((TextView)findViewById(R.id.mennyiseg)).setText(null);
    }
}
