/*
 * Records a new stock movement for one enclosing unit, or edits a stored one, and can close and
 * print it. onCreate loads the work sheet, storage location and enclosing unit by the ids the base
 * class holds, fills the autocomplete option lists, and then either prepares a fresh StockMovement
 * (pre-filled from the unit's first item and latest movement, or from a work sheet) or loads the
 * stored row by stockMovementId. The save menu action and the print button both call save, which
 * checks the dimensions and each typed value against its option array, writes the movement, and
 * then either finishes with a result code or opens the print dialog. Confirming print closes a
 * movement not yet closed, gives it a voucher number, refreshes stock items, prints over Bluetooth
 * and finishes. The inherited fields selected, stockMovementId, enclosingUnitId and
 * storageLocationId are shared by all of these steps.
 */
package hu.melrevel.eta.bevetelezes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import hu.melrevel.eta.model.ItemRecord;
import hu.melrevel.eta.model.LoginCredentials;
import hu.melrevel.eta.model.Receipt;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.print.BluetoothPrinter;
import hu.melrevel.eta.print.ReceiptFormatter;
import hu.melrevel.eta.keszlet.KeszletHelper;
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
 * Készletmozgás felvétele
 */
public class KeszletmozgasFelveteleActivity extends BaseSelectActivity {

    // misc
    private EnclosingUnit bizonylat;
    /**
     * Names of all partners from listPartners, shared by both partner inputs; on save the primary
     * partner text must equal one of them exactly.
     */
    private String[] partnerOptions;
    /**
     * Storage location loaded by storageLocationId; its type decides whether the szarmazas input
     * is editable, and its forestPart is the default origin of a new movement.
     */
    private ForestArea keszlethely;
    /**
     * Species names for the ChoiceType that matches the unit's mode; save compares the upper-cased
     * species text against them, except in CSOPORTOS.
     */
    private String[] fafajOptions;
    /**
     * Distinct forest parts from the database; save requires selected.storageCode to be one of
     * them.
     */
    private String[] szarmazasOptions;
    /**
     * Read from the R.array.hmod resource, so this list does not depend on the unit or the
     * location.
     */
    private String[] hmodOptions;
    /**
     * Latest movement of the same unit, loaded only for a new movement; it supplies the partner3
     * text and, with an earlier item, the hmod value.
     */
    private StockMovement elozoMozgas;
    /**
     * Built last in onCreate, because the list depends on selected.customerCode.
     */
    private String[] jogcimOptions;
    private String[] valasztekOptions;
    /**
     * From the R.array.atmeroTipus resource; save checks against it only in CSOPORTOS and EGYEDI.
     */
    private String[] atmeroTipusOptions;
    /**
     * Work sheet found by the "muvlapid" extra; its values are copied into a new movement only
     * when that extra is above 0.
     */
    private Receipt muvlap;

    /**
     * First item of the enclosing unit. When present, the fields it fixes are locked in onCreate,
     * and save does not re-read the CSOPORTOS length or the SARANG/APRITEK width and height, so
     * the values already in selected are kept.
     */
    private ItemRecord korabbiTetel;

    // controls
    private AutoCompleteZeroHackTextView elsodlegesInput;
    /**
     * Second partner input; it uses the same adapter as the first but is stored in selected.remark
     * without being checked.
     */
    private AutoCompleteZeroHackTextView masodlagosInput;
    private AutoCompleteZeroHackTextView hmodInput;
    private AutoCompleteZeroHackTextView fafajInput;
    private AutoCompleteZeroHackTextView szarmazasInput;
    private AutoCompleteZeroHackTextView jogcimInput;
    private AutoCompleteZeroHackTextView atmeroTipusInput;
    private AutoCompleteZeroHackTextView valasztekInput;

    /**
     * Bevitelek ellenőrzése és mentése
     */
    private void save(boolean printBizonylat) {
        // Holds the string resource id of the first dimension error; while it is null the other
        // checks may run, and a non-null value shows that message and stores nothing.
        Integer msg = null; // hibaüzenet

        // Read before the checks because the szarmazas check compares selected.storageCode; the
        // value stays on selected even when a later check fails.
        selected.storageCode = szarmazasInput.getText().toString();

        // méretek ellenőrzése
        switch (ProcessingMode.valueOf(bizonylat.type)) {
            // Enum.valueOf throws IllegalArgumentException if the unit's type is not one of the
            // constant names. CSOPORTOS needs only a length; when the unit already has an item,
            // the length was taken from it in onCreate and the input is hidden, so it is kept.
            case CSOPORTOS:
                if (korabbiTetel == null) {
                    selected.quantityFrom = ViewValueUtils.readInt(this, R.id.hosszusag);
                }
                if (selected.quantityFrom == null) {
                    msg = R.string.hosszusagMsg;
                }
                break;
            // No dimension is checked here; the length, width and height inputs are hidden in this
            // mode.
            case EGYEDI:
                break;
            // The length is always re-read, but width and height only when the unit has no earlier
            // item. Missing values are reported in the order length, width, height, so a length of
            // 600 with an empty width gives szelessegMsg.
            case SARANG:
            case APRITEK:
                selected.quantityFrom = ViewValueUtils.readInt(this, R.id.hosszusag);
                if (korabbiTetel == null) {
                    selected.quantityUnit = ViewValueUtils.readInt(this, R.id.magassag);
                    selected.quantityTo = ViewValueUtils.readInt(this, R.id.szelesseg);
                }
                if (selected.quantityFrom == null) {
                    msg = R.string.hosszusagMsg;
                    break;
                } else if (selected.quantityTo == null) {
                    msg = R.string.szelessegMsg;
                    break;
                } else if (selected.quantityUnit == null) {
                    msg = R.string.magassagMsg;
                } else {
                    break;
                }
                break;
        }

        // Az egyes értékek lekérése a szövegmezőkből
        String fafaj = fafajInput.getText().toString().toUpperCase();
        String valasztek = valasztekInput.getText().toString();
        String hmod = hmodInput.getText().toString();
        String atmeroTipus = atmeroTipusInput.getText().toString();
        String partnerNev = elsodlegesInput.getText().toString();
        String partneradat2 = masodlagosInput.getText().toString();
        String jogcim = jogcimInput.getText().toString();
        // Set before the checks because the partner check below reads selected.comment rather than
        // the local string.
        selected.comment = partnerNev;

        // Only one dialog is shown: first the dimension error, then the first of jogcim, fafaj,
        // valasztek, hmod, szarmazas, atmeroTipus and partner whose text is not in its list.
        // List.contains uses equals, so matching is exact and case-sensitive.
        if (msg != null) {
            new AlertDialog.Builder(this).setTitle(R.string.alert).setMessage(msg)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
        } else if (!Arrays.asList(jogcimOptions).contains(jogcim)) {
            new AlertDialog.Builder(this).setTitle(R.string.alert).setMessage(R.string.alert_jogcim_msg)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
        } else if (!Arrays.asList(fafajOptions).contains(fafaj) && !ProcessingMode.CSOPORTOS.equals(ProcessingMode.valueOf(bizonylat.type))) {
            new AlertDialog.Builder(this).setTitle(R.string.alert).setMessage(R.string.alert_fafaj_msg)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
        } else if (!Arrays.asList(valasztekOptions).contains(valasztek)) {
            new AlertDialog.Builder(this).setTitle(R.string.alert).setMessage(R.string.alert_valasztek_msg)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
        } else if (!Arrays.asList(hmodOptions).contains(hmod)) {
            new AlertDialog.Builder(this).setTitle(R.string.alert).setMessage(R.string.alert_hmod_msg)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
        } else if (!Arrays.asList(szarmazasOptions).contains(selected.storageCode)) {
            new AlertDialog.Builder(this).setTitle(R.string.alert).setMessage(R.string.alert_szarmazas_msg)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
        } else if (!Arrays.asList(atmeroTipusOptions).contains(atmeroTipus) &&
                (ProcessingMode.CSOPORTOS.toString().equals(bizonylat.type) || ProcessingMode.EGYEDI.toString().equals(bizonylat.type))) {
            new AlertDialog.Builder(this).setTitle(R.string.alert).setMessage(R.string.alert_atmeroTipus_msg)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
        } else if (partnerOptions != null && !Arrays.asList(partnerOptions).contains(selected.comment)) {
            new AlertDialog.Builder(this).setTitle(R.string.alert).setMessage(R.string.alert_partner_msg)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
        } else {

            // no error
            selected.orderCode = valasztek;
            selected.project = hmod;
            selected.batchExtra = jogcim;
            selected.remark = partneradat2;
            // partner3 and fafajEgyedi come straight from their fields and are not validated.
            selected.extraOne = ViewValueUtils.readText(this, R.id.partner3);
            selected.extraTwo = ViewValueUtils.readText(this, R.id.fafajEgyedi);

            // Stays 0 for CSOPORTOS and EGYEDI; those modes do not set unitPrice here.
            Double mennyiseg = 0d;
            switch (ProcessingMode.valueOf(bizonylat.type)) {
                case CSOPORTOS:
                    // CSOPORTOS stores only the diameter type, so customerName keeps whatever
                    // onCreate loaded into selected.
                    selected.projectCode = atmeroTipus;
                    break;
                case EGYEDI:
                    selected.customerName = fafaj;
                    selected.projectCode = atmeroTipus;
                    break;
                case SARANG:
                    selected.customerName = fafaj;
                    // The SARANG quantity is computed from the dimensions already on selected. A
                    // result of 0 shows a toast and returns before the unit or the movement is
                    // written, so nothing in the database changes.
                    mennyiseg = VolumeCalculator.calcCost(this, selected);
                    if (mennyiseg.equals(0d)) {
                        Toast.makeText(this, R.string.msg_parameter_mennyiseg_hiba, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The computed quantity is kept in unitPrice.
                    selected.unitPrice = mennyiseg;
                    break;
                case APRITEK:
                    selected.customerName = fafaj;

                    // APRITEK uses its own volume formula but follows the same rule: a zero result
                    // stops the save before any write.
                    mennyiseg = VolumeCalculator.calcApritekVolume(selected);
                    if (mennyiseg.equals(0d)) {
                        Toast.makeText(this, R.string.msg_parameter_mennyiseg_hiba, Toast.LENGTH_LONG).show();
                        return;
                    }
                    selected.unitPrice = mennyiseg;

                    break;
            }
            // The unique code is read on every successful save and written to the enclosing unit,
            // for new and edited movements alike.
            bizonylat.uniqueCode = ViewValueUtils.readText(this, R.id.egyediAzonosito);

            EtaDatabaseHelper.getInstance(this).updateEnclosingUnit(bizonylat);
            // The unit's type tells the item editor how to take the items of this movement.
            selected.batchCode = bizonylat.type;

            // stockMovementId 0 means this movement has no row yet. The insert stores the new id in
            // stockMovementId, so saving again after cancelling the print dialog updates that row instead
            // of inserting a second one.
            if (0L == this.stockMovementId) {
                this.stockMovementId = EtaDatabaseHelper.getInstance(this).insertMovement(selected);
                // Result codes are 2 for a new CSOPORTOS or EGYEDI movement, 3 for a new SARANG or
                // APRITEK one, and 1 for an update. The code goes to finishWithResult directly, or
                // through the print dialog when printing was asked for.
                if (ProcessingMode.CSOPORTOS.equals(ProcessingMode.valueOf(bizonylat.type)) ||
                        ProcessingMode.EGYEDI.equals(ProcessingMode.valueOf(bizonylat.type))) {
                    if (printBizonylat) {
                        showPrintDialog(2);
                    } else {
                        finishWithResult(2);
                    }
                } else {
                    if (printBizonylat) {
                        showPrintDialog(3);
                    } else {
                        finishWithResult(3);
                    }
                }
            } else {
                // After the update, CSOPORTOS and EGYEDI recalculate from the movement's id, so
                // item-derived values follow the changed header. SARANG and APRITEK already
                // recomputed unitPrice above.
                EtaDatabaseHelper.getInstance(this).updateMovement(selected);

                if (ProcessingMode.CSOPORTOS.equals(ProcessingMode.valueOf(bizonylat.type))) {
                    VolumeCalculator.recalcRecord(this, selected.id);
                } else if (ProcessingMode.EGYEDI.equals(ProcessingMode.valueOf(bizonylat.type))) {
                    VolumeCalculator.recalcPieceCosts(this, selected.id);
                }

                if (printBizonylat) {
                    showPrintDialog(1);
                } else {
                    finishWithResult(1);
                }
            }
        }
    }

    /**
     * Korábban használt gyakori fafajok listája, gombokon
     */
    private void fillFafajGyvButtons() {
        // Species already used in this unit and mode. The group stays hidden when the list is
        // empty; otherwise up to four buttons and labels are shown.
        List<String> stringList = EtaDatabaseHelper.getInstance(this).listSpeciesByUnit(enclosingUnitId, bizonylat.type);

        // Parallel arrays: index i pairs a button with its label, and the loop stops at whichever
        // is shorter, the list or four, so six species show only the first four.
        int[] btns = {R.id.fafajGyv1, R.id.fafajGyv2, R.id.fafajGyv3, R.id.fafajGyv4};
        int[] txts = {R.id.fafajGyv1TV, R.id.fafajGyv2TV, R.id.fafajGyv3TV, R.id.fafajGyv4TV};
        if (stringList.size() > 0) {
            findViewById(R.id.fafajGyvGroup).setVisibility(View.VISIBLE);
            for (int i = 0; i < stringList.size() && i < btns.length; i++) {
                View button = findViewById(btns[i]);
                button.setVisibility(View.VISIBLE);
                button.setTag(stringList.get(i));
                // The listener reads the name from the button's tag rather than from the loop
                // index, so one listener class serves each button.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fafajInput.setText(view.getTag().toString());
                    }
                });

                TextView tv = (TextView) findViewById(txts[i]);
                tv.setVisibility(View.VISIBLE);
                tv.setText(stringList.get(i));
            }
        }
    }

    /**
     * operation is the result code that printDocument finally passes to finishWithResult.
     */
    private void showPrintDialog(final int operation) {
        // Reloads the stored row by stockMovementId, so the closing steps below work on what was
        // saved, including the id assigned at insert.
        selected = EtaDatabaseHelper.getInstance(this).loadMovementById(stockMovementId);
        // Cancel only closes the dialog. The movement is already saved and stockMovementId is
        // non-zero, so a later save updates the same row.
        new AlertDialog.Builder(this).setMessage(R.string.bizonylatNyomtatasa)
                .setPositiveButton(R.string.bizonylatNyomtatasa, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // orderLine 0 marks a movement not yet closed; onCreate sets it for each
                        // new one. The stock check returns -1 when the movement may close; any
                        // other value is a string resource id, shown as a toast, and the dialog
                        // ends without printing or finishing.
                        if (selected.orderLine == 0) {
                            int check = KeszletHelper.checkStockAvailability(KeszletmozgasFelveteleActivity.this, bizonylat, selected, false);
                            if (check != -1) {
                                Toast.makeText(KeszletmozgasFelveteleActivity.this, check, Toast.LENGTH_SHORT).show();
                                return;
                            } else {
                                // Closing sets orderLine to 1 so later prints skip this block. It
                                // stamps the document number and takes the next voucher number,
                                // then stores the row, marks it closed, deletes its zero items and
                                // refreshes stock items before printing.
                                selected.orderLine = 1;
                                selected.documentNumber = AppUtils.currentStamp();
                                selected.itemDescription = EtaDatabaseHelper.getInstance(KeszletmozgasFelveteleActivity.this).nextVoucherNumber();
                                EtaDatabaseHelper.getInstance(KeszletmozgasFelveteleActivity.this).updateMovement(selected);
                                EtaDatabaseHelper.getInstance(KeszletmozgasFelveteleActivity.this).markStockMovementClosed(stockMovementId);
                                EtaDatabaseHelper.getInstance(KeszletmozgasFelveteleActivity.this).deleteZeroItems(stockMovementId);

                                // The location is reloaded by storageLocationId, and its orgUnits
                                // select which stock items updateStockItems refreshes.
                                ForestArea location = EtaDatabaseHelper.getInstance(KeszletmozgasFelveteleActivity.this).findLocationById(storageLocationId);
                                KeszletHelper.updateStockItems(location.orgUnits, storageLocationId, enclosingUnitId, KeszletmozgasFelveteleActivity.this);

                                printDocument(operation);
                            }
                        } else {
                            // An already closed movement prints again with its existing voucher
                            // data; no new number is drawn.
                            printDocument(operation);
                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
    }

    /**
     * Korábban használt gyakori választékok listája, gombokon
     */
    private void fillValasztekGyvButtons() {
        // Same as the species buttons, but with two slots, and it runs for every mode, CSOPORTOS
        // included.
        List<String> stringList = EtaDatabaseHelper.getInstance(this).listSelectionsByUnit(enclosingUnitId, bizonylat.type);

        int[] btns = {R.id.valasztekGyv1, R.id.valasztekGyv2};
        int[] txts = {R.id.valasztekGyv1TV, R.id.valasztekGyv2TV};
        if (stringList.size() > 0) {
            findViewById(R.id.valasztekGyvGroup).setVisibility(View.VISIBLE);
            for (int i = 0; i < stringList.size() && i < btns.length; i++) {
                View button = findViewById(btns[i]);
                button.setVisibility(View.VISIBLE);
                button.setTag(stringList.get(i));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        valasztekInput.setText(view.getTag().toString());
                    }
                });

                TextView tv = (TextView) findViewById(txts[i]);
                tv.setVisibility(View.VISIBLE);
                tv.setText(stringList.get(i));
            }
        }
    }

    /**
     * The receipt is built from the stored row by stockMovementId, so it reflects what the closing
     * steps wrote.
     */
    private void printDocument(int operation) {
        try {
            BluetoothPrinter.print(this, ReceiptFormatter.formatDocumentById(this, stockMovementId));
        } catch (Exception ex) {
            Toast.makeText(KeszletmozgasFelveteleActivity.this, R.string.printErrorMsg, Toast.LENGTH_SHORT).show();
        }

        finishWithResult(operation);
    }

    /**
     * Offers the location's work sheets that fit the unit. The chosen one starts this form again
     * with its id in "muvlapid", and the result still goes to the caller. Cancel keeps the form
     * without a work sheet.
     */
    private void chooseWorkSheet() {
        // The adapter lists the work sheets for this location and unit; when it is empty, no
        // dialog appears and the form stays as it is.
        final WorkListAdapter workList = new WorkListAdapter(this, storageLocationId, enclosingUnitId);
        if (workList.getCount() > 0) {
            new AlertDialog.Builder(this).setTitle(R.string.muvlapValasztasa)
                    .setAdapter(workList, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Receipt chosen = (Receipt) workList.getItem(which);
                            // An entry whose id is 0 is ignored, and the dialog simply closes.
                            if (chosen.id != 0) {
                                // A copy of the current intent keeps the other extras the base
                                // class reads and adds muvlapid. FORWARD_RESULT sends the new
                                // instance's result to this activity's caller, and finish removes
                                // this instance.
                                Intent intent = new Intent(getIntent());
                                intent.putExtra("muvlapid", chosen.id.longValue());
                                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                startActivity(intent);
                                finish();
                            }
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
        }
    }

    /**
     * Click handler that takes a View; it saves with printing, and save opens the print dialog
     * only after validation passes.
     */
    public void onBizonylatNyomtatasClick(View view) {
        save(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Field order matters: the work sheet, location and unit are loaded first, because the
        // mode-specific setup, the defaults and the jogcim list all read them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keszletmozgas_felvetele);

        // Muveleti lap meghatározása
        long muvlapId = getIntent().getLongExtra("muvlapid", 0);
        muvlap = EtaDatabaseHelper.getInstance(this).findWorkSheetById(muvlapId);

        keszlethely = EtaDatabaseHelper.getInstance(this).findLocationById(storageLocationId);

        // Befoglaló egység meghatározása
        bizonylat = EtaDatabaseHelper.getInstance(this).findEnclosingUnitById(enclosingUnitId);

        // Each partner's name becomes one option, in list order.
        List<LoginCredentials> partners = EtaDatabaseHelper.getInstance(this).listPartners();

        // Partnerlista
        partnerOptions = new String[partners.size()];
        for (int i = 0; i < partners.size(); i++) {
            partnerOptions[i] = partners.get(i).name;
        }
        // One adapter is shared by the primary and the secondary partner input.
        ArrayAdapter<String> partnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, partnerOptions);
        elsodlegesInput = (AutoCompleteZeroHackTextView) findViewById(R.id.elsodlegesAutoComplete);
        // AutoCompleteTextView.setThreshold treats values of 0 or less as 1.
        elsodlegesInput.setThreshold(0);
        elsodlegesInput.setAdapter(partnerAdapter);

        masodlagosInput = (AutoCompleteZeroHackTextView) findViewById(R.id.masodlagosAutoComplete);
        masodlagosInput.setThreshold(0);
        masodlagosInput.setAdapter(partnerAdapter);

        // The hmod options come from resources, so the list does not change with the unit's mode.
        hmodOptions = getResources().getStringArray(R.array.hmod);
        hmodInput = (AutoCompleteZeroHackTextView) findViewById(R.id.hmodAutoComplete);
        ArrayAdapter<String> hmodAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, hmodOptions);
        hmodInput.setThreshold(0);
        hmodInput.setAdapter(hmodAdapter);

        // fafajok
        ChoiceType fafajChoice = null;
        // Each ProcessingMode picks its own species ChoiceType; fafajChoice stays null only if the
        // switch matches no case.
        switch (ProcessingMode.valueOf(bizonylat.type)) {
            case CSOPORTOS:
                fafajChoice = ChoiceType.FAFAJ_CSOPORTOS;
                break;
            case EGYEDI:
                fafajChoice = ChoiceType.FAFAJ_EGYEDI;
                break;
            case SARANG:
                fafajChoice = ChoiceType.FAFAJ_SARANG;
                break;
            case APRITEK:
                fafajChoice = ChoiceType.FAFAJ_APRITEK;
                break;
        }
        // The option array is copied from the list one by one, keeping the database order.
        List<String> fafajList = EtaDatabaseHelper.getInstance(this).listNamesByChoiceType(fafajChoice);
        fafajOptions = new String[fafajList.size()];
        for (int i = 0; i < fafajList.size(); i++) {
            fafajOptions[i] = fafajList.get(i);
        }
        fafajInput = (AutoCompleteZeroHackTextView) findViewById(R.id.fafajAutoComplete);
        ArrayAdapter<String> fafajAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, fafajOptions);
        fafajInput.setThreshold(0);
        fafajInput.setAdapter(fafajAdapter);

        // Origin options are the distinct forest parts, not filtered by this location.
        List<String> szarmazasList = EtaDatabaseHelper.getInstance(this).findDistinctForestParts();
        szarmazasOptions = new String[szarmazasList.size()];
        for (int i = 0; i < szarmazasList.size(); i++) {
            szarmazasOptions[i] = szarmazasList.get(i);
        }
        szarmazasInput = (AutoCompleteZeroHackTextView) findViewById(R.id.szarmazasAutoComplete);
        ArrayAdapter<String> szarmazasAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, szarmazasOptions);
        szarmazasInput.setThreshold(0);
        szarmazasInput.setAdapter(szarmazasAdapter);

        // Választékoptions
        ChoiceType choiceType = null;
        // The valasztek ChoiceType also follows the mode; CSOPORTOS uses VALASZTEK_MAGLYA.
        switch (ProcessingMode.valueOf(bizonylat.type)) {
            case CSOPORTOS:
                choiceType = ChoiceType.VALASZTEK_MAGLYA;
                break;
            case EGYEDI:
                choiceType = ChoiceType.VALASZTEK_EGYEDI;
                break;
            case SARANG:
                choiceType = ChoiceType.VALASZTEK_SARANG;
                break;
            case APRITEK:
                choiceType = ChoiceType.VALASZTEK_APRITEK;
                break;
        }

        // Runs only when the unit has no individual id yet. The id title row is hidden for EGYEDI
        // and shown for the other modes. The field always shows the stored id, since save() writes
        // it back to the unit.
        if (bizonylat.uniqueCode == null) {
            switch (ProcessingMode.valueOf(bizonylat.type)) {
                case CSOPORTOS:
                case SARANG:
                    findViewById(R.id.egyediAzonositoTitle).setVisibility(View.VISIBLE);
                    break;
                case APRITEK:
                    findViewById(R.id.egyediAzonositoTitle).setVisibility(View.VISIBLE);
                    break;
                case EGYEDI:
                    findViewById(R.id.egyediAzonositoTitle).setVisibility(View.GONE);
                    break;
            }
        }
        ViewValueUtils.setStringText(this, R.id.egyediAzonosito, bizonylat.uniqueCode);


        // Választékok listája
        List<String> choiceList = EtaDatabaseHelper.getInstance(this).listNamesByChoiceType(choiceType);
        valasztekOptions = new String[choiceList.size()];
        for (int i = 0; i < choiceList.size(); i++) {
            valasztekOptions[i] = choiceList.get(i);
        }
        valasztekInput = (AutoCompleteZeroHackTextView) findViewById(R.id.valasztekAutoComplete);
        ArrayAdapter<String> valasztekAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, valasztekOptions);
        valasztekInput.setThreshold(0);
        valasztekInput.setAdapter(valasztekAdapter);

        // The diameter type options come from resources; the input is made visible below only for
        // CSOPORTOS and EGYEDI.
        atmeroTipusOptions = getResources().getStringArray(R.array.atmeroTipus);
        atmeroTipusInput = (AutoCompleteZeroHackTextView) findViewById(R.id.atmeroTipusAutoComplete);
        ArrayAdapter<String> atmeroTipusAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, atmeroTipusOptions);
        atmeroTipusInput.setThreshold(0);
        atmeroTipusInput.setAdapter(atmeroTipusAdapter);

        // For a location of type T the origin cannot be edited, so it keeps the location's
        // forestPart for a new movement, or the stored code on edit.
        if (LocationType.T.toString().equals(keszlethely.type)) {
            szarmazasInput.setEnabled(false);
        } else {
            szarmazasInput.setEnabled(true);
        }

        // CSOPORTOS hides width and height and shows the diameter type. EGYEDI also hides the
        // length and identifier groups. SARANG and APRITEK keep all three dimension inputs.
        if (ProcessingMode.CSOPORTOS.equals(ProcessingMode.valueOf(bizonylat.type))) {
            findViewById(R.id.szelesseg).setVisibility(View.GONE);
            findViewById(R.id.magassag).setVisibility(View.GONE);
            findViewById(R.id.szelessegTV).setVisibility(View.GONE);
            findViewById(R.id.magassagTV).setVisibility(View.GONE);
            findViewById(R.id.atmeroTipusTV).setVisibility(View.VISIBLE);
            findViewById(R.id.keszlFafajTitle).setVisibility(View.GONE);
            atmeroTipusInput.setVisibility(View.VISIBLE);
        } else if (ProcessingMode.EGYEDI.equals(ProcessingMode.valueOf(bizonylat.type))) {
            findViewById(R.id.szelesseg).setVisibility(View.GONE);
            findViewById(R.id.magassag).setVisibility(View.GONE);
            findViewById(R.id.szelessegTV).setVisibility(View.GONE);
            findViewById(R.id.magassagTV).setVisibility(View.GONE);
            findViewById(R.id.atmeroGrpTitle).setVisibility(View.GONE);
            findViewById(R.id.hosszusagGrpTitle).setVisibility(View.GONE);
            findViewById(R.id.atmeroTipusTV).setVisibility(View.VISIBLE);
            findViewById(R.id.belsoAzonTitle).setVisibility(View.GONE);
            findViewById(R.id.kulsoAzonTitle).setVisibility(View.GONE);
            findViewById(R.id.hosszusagTV).setVisibility(View.GONE);
            findViewById(R.id.hosszusag).setVisibility(View.GONE);
            atmeroTipusInput.setVisibility(View.VISIBLE);
        }
        // Itt lekérdezünk egy korábbi tételt
        korabbiTetel = EtaDatabaseHelper.getInstance(this).findFirstByEnclosingUnit(enclosingUnitId);

        // A stockMovementId of 0 means a new movement; otherwise the stored row is loaded in the
        // else branch.
        if (stockMovementId == 0L) {
            selected = new StockMovement();

            // Only a new movement looks at the unit's latest movement; its partner3 text is
            // offered as the default.
            elozoMozgas = EtaDatabaseHelper.getInstance(this).loadLatestMovementByUnit(enclosingUnitId);
            if (elozoMozgas != null) {
                ViewValueUtils.setStringText(this, R.id.partner3, elozoMozgas.extraOne);
            }

            // Ha létezik korábbi tétel, annak adatai rögzítettek
            if (elozoMozgas != null && korabbiTetel != null) {
                // Needs both an earlier movement and an earlier item. The values fixed by that
                // item are copied into selected, and their inputs are locked or replaced by
                // read-only titles.
                TextView szelessegTitle = (TextView) findViewById(R.id.szelessegTitle);
                TextView magassagTitle = (TextView) findViewById(R.id.magassagTitle);

                switch (ProcessingMode.valueOf(bizonylat.type)) {
                    case EGYEDI:
                        valasztekInput.setEnabled(false);
                        fafajInput.setEnabled(false);
                        atmeroTipusInput.setEnabled(false);

                        // From the item, code becomes the species, label the valasztek, and note
                        // the diameter type.
                        selected.customerName = korabbiTetel.code;
                        selected.orderCode = korabbiTetel.label;
                        selected.projectCode = korabbiTetel.note;

                        valasztekInput.setText(selected.orderCode);
                        fafajInput.setText(selected.customerName);
                        atmeroTipusInput.setText(selected.projectCode);
                        break;
                    case CSOPORTOS:
                        TextView hosszusagTitle = (TextView) findViewById(R.id.hosszusagTitle);
                        findViewById(R.id.hosszusag).setVisibility(View.GONE);
                        hosszusagTitle.setVisibility(View.VISIBLE);
                        valasztekInput.setEnabled(false);
                        fafajInput.setEnabled(false);
                        atmeroTipusInput.setEnabled(false);

                        // The length comes from item.quantity and is shown only in hosszusagTitle;
                        // save keeps it because korabbiTetel is set.
                        selected.quantityFrom = korabbiTetel.quantity;
                        selected.orderCode = korabbiTetel.label;
                        selected.projectCode = korabbiTetel.note;

                        valasztekInput.setText(selected.orderCode);
                        atmeroTipusInput.setText(selected.projectCode);
                        ViewValueUtils.setIntText(this, R.id.hosszusagTitle, selected.quantityFrom);
                        break;
                    case APRITEK:
                        findViewById(R.id.szelesseg).setVisibility(View.GONE);
                        findViewById(R.id.magassag).setVisibility(View.GONE);
                        szelessegTitle.setVisibility(View.VISIBLE);
                        magassagTitle.setVisibility(View.VISIBLE);
                        valasztekInput.setEnabled(false);

                        // Width and height come from the item's min and max counts and are shown
                        // as titles. The length 340 goes into the editable hosszusag field, which
                        // save re-reads, so an untouched field saves 340.
                        selected.quantityTo = korabbiTetel.minCount;
                        selected.quantityUnit = korabbiTetel.maxCount;
                        selected.orderCode = korabbiTetel.label;
                        selected.quantityFrom = 340;
                        selected.customerName = korabbiTetel.code;

                        valasztekInput.setText(selected.orderCode);
                        ViewValueUtils.setIntText(this, R.id.szelessegTitle, selected.quantityTo);
                        ViewValueUtils.setIntText(this, R.id.magassagTitle, selected.quantityUnit);
                        ViewValueUtils.setIntText(this, R.id.hosszusag, selected.quantityFrom);
                        fafajInput.setText(selected.customerName);
                        fafajInput.setEnabled(false);
                        break;
                    case SARANG:
                        findViewById(R.id.szelesseg).setVisibility(View.GONE);
                        findViewById(R.id.magassag).setVisibility(View.GONE);
                        szelessegTitle.setVisibility(View.VISIBLE);
                        magassagTitle.setVisibility(View.VISIBLE);
                        valasztekInput.setEnabled(false);

                        // Same as APRITEK, except the length written into the field is 600.
                        selected.quantityTo = korabbiTetel.minCount;
                        selected.quantityUnit = korabbiTetel.maxCount;
                        selected.orderCode = korabbiTetel.label;
                        selected.quantityFrom = 600;
                        selected.customerName = korabbiTetel.code;

                        valasztekInput.setText(selected.orderCode);
                        ViewValueUtils.setIntText(this, R.id.szelessegTitle, selected.quantityTo);
                        ViewValueUtils.setIntText(this, R.id.magassagTitle, selected.quantityUnit);
                        ViewValueUtils.setIntText(this, R.id.hosszusag, selected.quantityFrom);
                        fafajInput.setText(selected.customerName);
                        fafajInput.setEnabled(false);
                        break;
                }
                // The hmod value is taken from the latest movement.
                hmodInput.setText(elozoMozgas.project);
            } else {
                // With no earlier data, recent-choice buttons are offered; species buttons are
                // left out for CSOPORTOS.
                if (!ProcessingMode.CSOPORTOS.equals(ProcessingMode.valueOf(bizonylat.type))) {
                    fillFafajGyvButtons();
                }
                fillValasztekGyvButtons();

                // új elem felvitele - alapértékek beállítása

                switch (ProcessingMode.valueOf(bizonylat.type)) {
                    case CSOPORTOS:
                        break;
                    // A new EGYEDI movement gets status 1 and a default of 50 in the atmero field.
                    case EGYEDI:
                        selected.status = 1;
                        ViewValueUtils.setIntText(this, R.id.atmero, 50);

                        break;
                    case APRITEK:
                        // APRITEK starts at 340 × 100 × 100 for length, width and height.
                        ViewValueUtils.setIntText(this, R.id.hosszusag, 340);
                        ViewValueUtils.setIntText(this, R.id.szelesseg, 100);
                        ViewValueUtils.setIntText(this, R.id.magassag, 100);
                        break;
                    case SARANG:
                        // SARANG starts at 600 × 100 × 170.
                        ViewValueUtils.setIntText(this, R.id.hosszusag, 600);
                        ViewValueUtils.setIntText(this, R.id.szelesseg, 100);
                        ViewValueUtils.setIntText(this, R.id.magassag, 170);
                        break;
                }
            }


            // dátum
            selected.partNumber = AppUtils.currentStamp();
            // The date label shows the stamp just taken for partNumber.
            TextView dateView = (TextView) findViewById(R.id.datumTitle);
            dateView.setText(AppUtils.formatStamp(selected.partNumber));

            // befoglaló egység
            selected.orderId = enclosingUnitId;

            // orderLine 0 lets the first confirmed print run the closing steps.
            selected.orderLine = 0;

            // műveleti jel
            selected.customerCode = ProductionOperation.TERMELESBEVETELEZES.toString();

            // forrás
            szarmazasInput.setText(keszlethely.forestPart);

            // getActionBar may return null, for example under a theme without an action bar.
            if (this.getActionBar() != null) {
                this.getActionBar().setTitle(getString(R.string.keszletmozgasFelvetele));
            }

            // Műveleti lap adatainak betöltése
            if (muvlap != null && muvlapId > 0) {
                // The work sheet values run last in this branch, so they override the defaults and
                // any values from an earlier item: origin, hmod, valasztek, fafajEgyedi and,
                // outside CSOPORTOS, the species.
                selected.storageCode = muvlap.code;
                selected.project = muvlap.name;
                if (!ProcessingMode.CSOPORTOS.equals(ProcessingMode.valueOf(bizonylat.type))) {
                    selected.customerName = muvlap.comment;
                    fafajInput.setText(selected.customerName);
                }
                selected.extraTwo = muvlap.unit;
                selected.orderCode = muvlap.description;
                selected.batchId = muvlap.parentId;

                valasztekInput.setText(selected.orderCode);

                hmodInput.setText(selected.project);
                ViewValueUtils.setStringText(this, R.id.fafajEgyedi, selected.extraTwo);
                szarmazasInput.setText(selected.storageCode);
            }

        } else {
            TextView dateView = (TextView) findViewById(R.id.datumTitle);
            dateView.setText(AppUtils.formatStamp(selected.partNumber));
            // selected is replaced by the stored row, and the fields below are filled from it.
            selected = EtaDatabaseHelper.getInstance(this).loadMovementById(stockMovementId);
            switch (ProcessingMode.valueOf(bizonylat.type)) {
                case CSOPORTOS:
                    // With an earlier item, the CSOPORTOS length is shown as a title and the
                    // diameter type is locked, matching the new-movement layout.
                    if (korabbiTetel != null) {
                        TextView hosszusagTitle = (TextView) findViewById(R.id.hosszusagTitle);

                        findViewById(R.id.hosszusag).setVisibility(View.GONE);
                        hosszusagTitle.setVisibility(View.VISIBLE);
                        atmeroTipusInput.setEnabled(false);

                        ViewValueUtils.setIntText(this, R.id.hosszusagTitle, selected.quantityFrom);
                        atmeroTipusInput.setText(selected.projectCode);
                    } else {
                        ViewValueUtils.setIntText(this, R.id.hosszusag, selected.quantityFrom);
                        atmeroTipusInput.setText(selected.projectCode);

                    }
                    ViewValueUtils.setIntText(this, R.id.hosszusag, selected.quantityFrom);
                    break;
                case EGYEDI:
                    // With an earlier item, the EGYEDI diameter type is locked; in both cases the
                    // stored value is shown.
                    if (korabbiTetel != null) {
                        atmeroTipusInput.setEnabled(false);

                        atmeroTipusInput.setText(selected.projectCode);
                    } else {
                        atmeroTipusInput.setText(selected.projectCode);
                    }
                    fafajInput.setText(selected.customerName);
                    break;
                case SARANG:
                case APRITEK:
                    // With an earlier item, width and height are shown as titles, since save keeps
                    // the stored values then; the length input stays editable.
                    if (korabbiTetel != null) {
                        TextView szelessegTitle = (TextView) findViewById(R.id.szelessegTitle);
                        TextView magassagTitle = (TextView) findViewById(R.id.magassagTitle);

                        findViewById(R.id.szelesseg).setVisibility(View.GONE);
                        findViewById(R.id.magassag).setVisibility(View.GONE);
                        szelessegTitle.setVisibility(View.VISIBLE);
                        magassagTitle.setVisibility(View.VISIBLE);

                        ViewValueUtils.setIntText(this, R.id.szelessegTitle, selected.quantityTo);
                        ViewValueUtils.setIntText(this, R.id.magassagTitle, selected.quantityUnit);

                    } else {
                        ViewValueUtils.setIntText(this, R.id.szelesseg, selected.quantityTo);
                        ViewValueUtils.setIntText(this, R.id.magassag, selected.quantityUnit);
                    }
                    fafajInput.setText(selected.customerName);
                    ViewValueUtils.setIntText(this, R.id.hosszusag, selected.quantityFrom);
                    break;
            }


            // The fields common to all modes are filled from the stored row.
            szarmazasInput.setText(selected.storageCode);

            hmodInput.setText(selected.project);
            valasztekInput.setText(selected.orderCode);

            // An earlier item also locks valasztek and species, as in the new-movement case.
            if (korabbiTetel != null) {
                valasztekInput.setEnabled(false);
                fafajInput.setEnabled(false);
            }

            // The partner autocompletes and the partner1 to partner3 fields show the stored
            // comment, remark and extraOne.
            elsodlegesInput.setText(selected.comment);
            masodlagosInput.setText(selected.remark);

            ViewValueUtils.setStringText(this, R.id.partner1, selected.comment);
            ViewValueUtils.setStringText(this, R.id.partner2, selected.remark);
            ViewValueUtils.setStringText(this, R.id.partner3, selected.extraOne);
            ViewValueUtils.setStringText(this, R.id.fafajEgyedi, selected.extraTwo);

            if (this.getActionBar() != null) {
                this.getActionBar().setTitle(getString(R.string.keszletmozgasModositisa));
            }
        }

        // befoglaló unit címke
        TextView tv = (TextView) findViewById(R.id.befoglaloEgyseg);
        // The label shows the enclosing unit's identifier in both branches.
        tv.setText(bizonylat.identifier);

        // Legal-title options are loaded last because they depend on selected.customerCode. That is
        // production receipt for new movements and the stored type on edit.
        List<String> jogcimList = EtaDatabaseHelper.getInstance(this).findTitleNames(selected.customerCode);
        jogcimOptions = new String[jogcimList.size()];
        for (int i = 0; i < jogcimList.size(); i++) {
            jogcimOptions[i] = jogcimList.get(i);
        }
        jogcimInput = (AutoCompleteZeroHackTextView) findViewById(R.id.jogcimAutoComplete);
        ArrayAdapter<String> jogcimAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, jogcimOptions);
        jogcimInput.setThreshold(0);
        jogcimInput.setAdapter(jogcimAdapter);
        // Shows the stored jogcim on edit; save compares this text against jogcimOptions.
        jogcimInput.setText(selected.batchExtra);

        // Műveleti lap választása, only for a new movement that did not get one
        if (stockMovementId == 0L && muvlapId == 0) {
            // Runs last, so a chosen work sheet restarts the form only after this instance is
            // fully set up.
            chooseWorkSheet();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_keszletmozgas_felvetele, menu);
        // The menu supplies action_save, which onOptionsItemSelected handles.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action_save stores without printing; other items go to the superclass.
        switch (item.getItemId()) {
            case R.id.action_save:
                this.save(false);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
