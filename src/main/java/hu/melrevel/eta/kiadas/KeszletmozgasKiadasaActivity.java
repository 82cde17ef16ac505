package hu.melrevel.eta.kiadas;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import hu.melrevel.eta.R;
import hu.melrevel.eta.bevetelezes.BaseSelectActivity;
import hu.melrevel.eta.keszlet.KeszletHelper;
import hu.melrevel.eta.model.EnclosingUnit;
import hu.melrevel.eta.model.ForestArea;
import hu.melrevel.eta.model.ItemRecord;
import hu.melrevel.eta.model.LoginCredentials;
import hu.melrevel.eta.model.StockItem;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.print.BluetoothPrinter;
import hu.melrevel.eta.print.ReceiptFormatter;
import hu.melrevel.eta.util.AutoCompleteZeroHackTextView;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.eta.util.ProductionOperation;
import hu.melrevel.eta.util.ViewValueUtils;
import hu.melrevel.eta.util.VolumeCalculator;
import hu.melrevel.module.common.AppUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Készletmozgás kiadása: issue or sale (TERMELESKIADAS) from an enclosing unit's stock, with
 * buyer, carrier, delivery note and legal title. Issued quantities are negative. SARANG and
 * APRITEK issue the typed volume, the length follows from it; CSOPORTOS and EGYEDI get one zero
 * item per stock line, counted on the details screen. Print = stock check, close, voucher number,
 * stock rebuilt, receipt printed. Result codes as for receipts: 2 new CSOPORTOS/EGYEDI, 3 new
 * SARANG/APRITEK, 1 update.
 */
public class KeszletmozgasKiadasaActivity extends BaseSelectActivity {

    private EnclosingUnit unit;
    private ProcessingMode mode;
    /**
     * First stock line of the unit; the issue takes its species, assortment and sizes.
     */
    private ItemRecord stock;
    private String[] jogcimOptions;
    private AutoCompleteZeroHackTextView vevoInput;
    private AutoCompleteZeroHackTextView jogcimInput;

    private boolean isBulk() {
        return ProcessingMode.SARANG.equals(mode) || ProcessingMode.APRITEK.equals(mode);
    }

    /**
     * SARANG and APRITEK: the typed volume is stored negated and the length is derived from it. A
     * zero length leaves the previous one.
     */
    private void refreshQuantity() {
        if (!isBulk() || selected.quantityTo == null || selected.quantityUnit == null) {
            return;
        }
        Double quantity;
        try {
            quantity = ViewValueUtils.readRounded(this, R.id.mennyiseg, mode);
        } catch (NumberFormatException ex) {
            quantity = null;
        }
        selected.unitPrice = quantity != null ? -1 * quantity : 0d;
        Integer length = ProcessingMode.SARANG.equals(mode)
                ? VolumeCalculator.calcPieceCountForRecord(this, selected)
                : VolumeCalculator.calcCountFromRecord(selected);
        if (!length.equals(0)) {
            selected.quantityFrom = length;
            ((TextView) findViewById(R.id.hosszusag)).setText(Integer.toString(Math.abs(length)));
        }
    }

    /**
     * One zero item per stock line of the unit; EGYEDI gets one per piece.
     */
    private void addStockItems() {
        EtaDatabaseHelper db = EtaDatabaseHelper.getInstance(this);
        if (ProcessingMode.EGYEDI.equals(mode)) {
            for (ItemRecord line : db.listDetailedSummaries(enclosingUnitId)) {
                for (int i = 0; i < line.total; i++) {
                    StockItem item = new StockItem();
                    item.stockMovementId = stockMovementId;
                    item.speciesCode = line.code;
                    item.diameter = line.count;
                    item.length = line.quantity;
                    item.internalId = line.extraNote;
                    item.count = 0;
                    item.quantity = 0d;
                    db.insertMovementItem(item);
                }
            }
        } else {
            for (ItemRecord line : db.listRecordSummaries(enclosingUnitId)) {
                StockItem item = new StockItem();
                item.stockMovementId = stockMovementId;
                item.speciesCode = line.code;
                item.diameter = line.count;
                item.count = 0;
                item.quantity = 0d;
                db.insertOrMergeMovementItemBySpecies(item, line.code);
            }
        }
    }

    private void save(boolean print) {
        selected.extraFive = vevoInput.getText().toString();
        selected.extraFour = ViewValueUtils.readText(this, R.id.szallito);
        selected.extraSix = ViewValueUtils.readText(this, R.id.szallitojegy);
        String jogcim = jogcimInput.getText().toString();
        refreshQuantity();

        if (!Arrays.asList(jogcimOptions).contains(jogcim)) {
            new AlertDialog.Builder(this).setTitle(R.string.alert).setMessage(R.string.alert_jogcim_msg)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
        } else if (isBulk() && (selected.unitPrice == null || selected.unitPrice.equals(0d))) {
            Toast.makeText(this, R.string.msg_parameter_mennyiseg_hiba, Toast.LENGTH_LONG).show();
        } else {
            selected.batchExtra = jogcim;
            if (0L == stockMovementId) {
                stockMovementId = EtaDatabaseHelper.getInstance(this).insertMovement(selected);
                if (isBulk()) {
                    finishOrPrint(print, 3);
                } else {
                    addStockItems();
                    finishOrPrint(print, 2);
                }
            } else {
                EtaDatabaseHelper.getInstance(this).updateMovement(selected);
                finishOrPrint(print, 1);
            }
        }
    }

    private void finishOrPrint(boolean print, int operation) {
        if (print) {
            showPrintDialog(operation);
        } else {
            finishWithResult(operation);
        }
    }

    /**
     * An open movement is checked against the stock and closed before printing; a closed one is
     * only printed again. A refused check leaves the movement open and the screen on.
     */
    private void showPrintDialog(final int operation) {
        selected = EtaDatabaseHelper.getInstance(this).loadMovementById(stockMovementId);
        new AlertDialog.Builder(this).setMessage(R.string.bizonylatNyomtatasa)
                .setPositiveButton(R.string.bizonylatNyomtatasa, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        EtaDatabaseHelper db = EtaDatabaseHelper.getInstance(KeszletmozgasKiadasaActivity.this);
                        if (selected.orderLine == 0) {
                            int check = KeszletHelper.checkStockAvailability(KeszletmozgasKiadasaActivity.this, unit, selected, false);
                            if (check != -1) {
                                Toast.makeText(KeszletmozgasKiadasaActivity.this, check, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            selected.orderLine = 1;
                            selected.documentNumber = AppUtils.currentStamp();
                            selected.itemDescription = db.nextVoucherNumber();
                            db.updateMovement(selected);
                            db.markStockMovementClosed(stockMovementId);
                            db.deleteZeroItems(stockMovementId);

                            ForestArea location = db.findLocationById(storageLocationId);
                            KeszletHelper.updateStockItems(location.orgUnits, storageLocationId, enclosingUnitId, KeszletmozgasKiadasaActivity.this);
                        }
                        printDocument(operation);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }

    private void printDocument(int operation) {
        try {
            BluetoothPrinter.print(this, ReceiptFormatter.formatDocumentById(this, stockMovementId));
        } catch (Exception ex) {
            Toast.makeText(this, R.string.printErrorMsg, Toast.LENGTH_SHORT).show();
        }
        finishWithResult(operation);
    }

    public void onBizonylatNyomtatasClick(View view) {
        save(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keszletmozgas_kiadasa);
        EtaDatabaseHelper db = EtaDatabaseHelper.getInstance(this);

        unit = db.findEnclosingUnitById(enclosingUnitId);
        mode = ProcessingMode.valueOf(unit.type);
        stock = db.findFirstByEnclosingUnit(enclosingUnitId);

        // Buyers are offered from the partner list, but any name is accepted.
        List<LoginCredentials> partners = db.listPartners();
        String[] partnerNames = new String[partners.size()];
        for (int i = 0; i < partners.size(); i++) {
            partnerNames[i] = partners.get(i).name;
        }
        vevoInput = (AutoCompleteZeroHackTextView) findViewById(R.id.vevoAutoComplete);
        vevoInput.setThreshold(0);
        vevoInput.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, partnerNames));

        if (stockMovementId == 0L) {
            StockMovement previous = db.loadLatestMovementByUnit(enclosingUnitId);
            selected.orderId = enclosingUnitId;
            selected.orderLine = 0;
            selected.customerCode = ProductionOperation.TERMELESKIADAS.toString();
            selected.partNumber = AppUtils.currentStamp();
            selected.quantityFrom = KeszletHelper.getLength(stock, previous);
            selected.quantityTo = KeszletHelper.getWidth(stock, previous);
            selected.quantityUnit = KeszletHelper.getHeight(stock, previous);
            selected.phase = KeszletHelper.getDiameter(stock, previous);
            selected.projectCode = KeszletHelper.getWoodType(stock, previous);
            if (stock != null) {
                selected.customerName = stock.code;
                selected.orderCode = stock.label;
            } else if (previous != null) {
                selected.customerName = previous.customerName;
                selected.orderCode = previous.orderCode;
            }
            selected.status = 0;
            selected.unitPrice = 0d;
            // The whole stock is offered.
            if (stock != null && isBulk()) {
                ViewValueUtils.setStringText(this, R.id.mennyiseg, ViewValueUtils.formatByCategory(stock.weight, mode));
            }
            if (getActionBar() != null) {
                getActionBar().setTitle(getString(R.string.keszletmozgasKiadasa));
            }
        } else {
            vevoInput.setText(selected.extraFive);
            ViewValueUtils.setStringText(this, R.id.szallito, selected.extraFour);
            ViewValueUtils.setStringText(this, R.id.szallitojegy, selected.extraSix);
            if (isBulk()) {
                ViewValueUtils.setStringText(this, R.id.mennyiseg, ViewValueUtils.formatByCategory(selected.unitPrice, mode));
            }
            if (getActionBar() != null) {
                getActionBar().setTitle(getString(R.string.keszletmozgasModositisa));
            }
        }

        ((TextView) findViewById(R.id.datumTitle)).setText(AppUtils.formatStamp(selected.partNumber));
        ((TextView) findViewById(R.id.befoglaloEgyseg)).setText(unit.identifier);
        ViewValueUtils.showStockInfo(enclosingUnitId, this);

        if (isBulk()) {
            findViewById(R.id.mennyisegTV).setVisibility(View.VISIBLE);
            findViewById(R.id.mennyiseg).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.mennyiseg)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    refreshQuantity();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            refreshQuantity();
        } else {
            findViewById(R.id.hosszusagTV).setVisibility(View.GONE);
            findViewById(R.id.hosszusag).setVisibility(View.GONE);
        }

        List<String> jogcimList = db.findTitleNames(selected.customerCode);
        jogcimOptions = new String[jogcimList.size()];
        for (int i = 0; i < jogcimList.size(); i++) {
            jogcimOptions[i] = jogcimList.get(i);
        }
        jogcimInput = (AutoCompleteZeroHackTextView) findViewById(R.id.jogcimAutoComplete);
        jogcimInput.setThreshold(0);
        jogcimInput.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, jogcimOptions));
        jogcimInput.setText(selected.batchExtra);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_keszletmozgas_kiadasa, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Saving from the menu skips the print dialog.
        if (item.getItemId() == R.id.action_save) {
            save(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
