package hu.melrevel.eta.atminosit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import hu.melrevel.eta.R;
import hu.melrevel.eta.keszlet.KeszletHelper;
import hu.melrevel.eta.model.EnclosingUnit;
import hu.melrevel.eta.model.ItemRecord;
import hu.melrevel.eta.model.StockItem;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.print.BluetoothPrinter;
import hu.melrevel.eta.print.ReceiptFormatter;
import hu.melrevel.eta.util.AutoCompleteZeroHackTextView;
import hu.melrevel.eta.util.ChoiceType;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.eta.util.ProductionOperation;
import hu.melrevel.eta.util.ViewValueUtils;
import hu.melrevel.eta.util.VolumeCalculator;
import hu.melrevel.module.common.AppUtils;

import java.util.List;

/**
 * Reclassification (TERMELESATMINOSITES) of an enclosing unit's stock to a new species and
 * assortment. keszletmozgasId 0 creates the movement: its header copies the unit's stock record,
 * SARANG and APRITEK take the whole quantity out, CSOPORTOS and EGYEDI get one zero-count item per
 * stock line whose pieces the add icon takes out one by one (stored negative). Printing checks that
 * the new classification gives the same volume (VolumeCalculator.isMatchingStock) and the stock,
 * closes the movement, writes its positive counterpart with the new species and assortment under
 * the same voucher, rebuilds the stock and prints.
 */
public class KeszletmozgasDetailsActivity extends Activity {
    private String search;
    private Long keszletmozgasId;
    private Long befoglaloEgysegId;
    private Long keszlethelyId;
    private EnclosingUnit unit;
    private ProcessingMode mode;
    private StockMovement movement;
    private KeszletmozgasTetelAdapter adapter;
    private List<String> speciesNames;
    private List<String> assortmentNames;

    private Long createMovement() {
        EtaDatabaseHelper helper = EtaDatabaseHelper.getInstance(this);
        ItemRecord stock = helper.findFirstByEnclosingUnit(befoglaloEgysegId);
        StockMovement previous = helper.loadLatestMovementByUnit(befoglaloEgysegId);
        StockMovement created = new StockMovement();
        created.orderId = befoglaloEgysegId;
        created.orderLine = 0;
        created.priority = 0;
        created.customerCode = ProductionOperation.TERMELESATMINOSITES.toString();
        created.partNumber = AppUtils.currentStamp();
        created.quantityFrom = KeszletHelper.getLength(stock, previous);
        created.quantityTo = KeszletHelper.getWidth(stock, previous);
        created.quantityUnit = KeszletHelper.getHeight(stock, previous);
        created.phase = KeszletHelper.getDiameter(stock, previous);
        created.projectCode = KeszletHelper.getWoodType(stock, previous);
        created.unitPrice = 0d;
        created.status = 0;
        if (stock != null) {
            created.customerName = stock.code;
            created.orderCode = stock.label;
            if (ProcessingMode.SARANG.equals(mode) || ProcessingMode.APRITEK.equals(mode)) {
                created.unitPrice = -stock.weight;
                created.quantityFrom = -created.quantityFrom;
            }
        }
        Long id = helper.insertMovement(created);
        if (ProcessingMode.CSOPORTOS.equals(mode) || ProcessingMode.EGYEDI.equals(mode)) {
            List<ItemRecord> records = ProcessingMode.EGYEDI.equals(mode) ? helper.listDetailedSummaries(befoglaloEgysegId) : helper.listRecordSummaries(befoglaloEgysegId);
            for (ItemRecord record : records) {
                StockItem item = new StockItem();
                item.stockMovementId = id;
                item.count = 0;
                item.diameter = record.count;
                item.length = record.quantity;
                item.internalId = record.extraNote;
                item.speciesCode = record.code;
                helper.insertMovementItem(item);
            }
        }
        return id;
    }

    private void refreshDetails() {
        movement = EtaDatabaseHelper.getInstance(this).loadMovementById(keszletmozgasId);
        ((TextView) findViewById(R.id.bizonylat)).setText(ProductionOperation.valueOf(movement.customerCode).getLabel()
                + " - " + AppUtils.formatStamp(movement.partNumber)
                + (movement.itemDescription != null ? " - " + movement.itemDescription : ""));
        ((TextView) findViewById(R.id.line1)).setText((movement.customerName != null && !"".equals(movement.customerName) ? movement.customerName + " - " : "")
                + movement.orderCode);
        ((TextView) findViewById(R.id.line4)).setText(ViewValueUtils.formatUnitForItem(movement.unitPrice, this, befoglaloEgysegId)
                + (adapter != null ? " - " + Math.abs(movement.status) + " " + getString(R.string.db) : ""));
        // A closed movement can only be reprinted.
        int open = movement.orderLine == 0 ? View.VISIBLE : View.GONE;
        findViewById(R.id.ujBesorolas).setVisibility(open);
        findViewById(R.id.torles).setVisibility(open);
    }

    /**
     * Takes one more piece of the row's diameter, at most as many as the stock holds.
     */
    public void addHandler(View view) {
        Long itemId = (Long) view.getTag();
        StockItem item = EtaDatabaseHelper.getInstance(this).findMovementItem(itemId);
        if (movement.orderLine == 0 && Math.abs(item.count) < stockCount(item)) {
            EtaDatabaseHelper.getInstance(this).decrementItemDb(itemId, true);
            VolumeCalculator.recalcMovement(this, keszletmozgasId, mode);
            adapter.selectItem(itemId);
            refreshDetails();
        }
    }

    public void removeHandler(View view) {
        Long itemId = (Long) view.getTag();
        StockItem item = EtaDatabaseHelper.getInstance(this).findMovementItem(itemId);
        if (movement.orderLine == 0 && item.count != 0) {
            EtaDatabaseHelper.getInstance(this).incrementItemDb(itemId, true);
            VolumeCalculator.recalcMovement(this, keszletmozgasId, mode);
            adapter.markItem(itemId);
            refreshDetails();
        }
    }

    // Pieces of the item's diameter and species in the unit's stock.
    private int stockCount(StockItem item) {
        int count = 0;
        for (ItemRecord record : EtaDatabaseHelper.getInstance(this).listRecordSummaries(befoglaloEgysegId)) {
            if (record.count.equals(item.diameter) && (record.code == null || record.code.equals(item.speciesCode))) {
                count += record.total;
            }
        }
        return count;
    }

    private void showAlert(int message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.alert)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public void onBizonylatNyomtatasClick(View view) {
        movement = EtaDatabaseHelper.getInstance(this).loadMovementById(keszletmozgasId);
        if (movement.orderLine != 0) {
            printAndFinish();
            return;
        }
        // CSOPORTOS keeps the species of its items; only the assortment changes.
        final String species = ProcessingMode.CSOPORTOS.equals(mode) ? movement.customerName
                : ((TextView) findViewById(R.id.fafajAutoComplete)).getText().toString();
        final String assortment = ((TextView) findViewById(R.id.valasztekAutoComplete)).getText().toString();
        if (!ProcessingMode.CSOPORTOS.equals(mode) && !speciesNames.contains(species)) {
            showAlert(R.string.alert_fafaj_msg);
        } else if (!assortmentNames.contains(assortment)) {
            showAlert(R.string.alert_valasztek_msg);
        } else if (!VolumeCalculator.isMatchingStock(this, befoglaloEgysegId, movement.customerName, movement.orderCode, species, assortment, movement.projectCode)) {
            showAlert(R.string.alert_atminosites_msg);
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.bizonylatNyomtatasa)
                    .setPositiveButton(R.string.bizonylatNyomtatasa, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            close(species, assortment);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }

    private void close(String species, String assortment) {
        EtaDatabaseHelper helper = EtaDatabaseHelper.getInstance(this);
        int result = KeszletHelper.checkStockAvailability(this, unit, movement, false);
        if (result != -1) {
            Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
            return;
        }
        movement.orderLine = 1;
        movement.documentNumber = AppUtils.currentStamp();
        movement.itemDescription = helper.nextVoucherNumber();
        movement.extraTwo = species;
        movement.tag = assortment;
        helper.updateMovement(movement);
        helper.markStockMovementClosed(keszletmozgasId);
        helper.deleteZeroItems(keszletmozgasId);

        // The same pieces come back under the new classification, on the same voucher.
        StockMovement counterpart = new StockMovement(movement);
        counterpart.customerName = species;
        counterpart.orderCode = assortment;
        counterpart.unitPrice = -movement.unitPrice;
        counterpart.status = -movement.status;
        if (ProcessingMode.SARANG.equals(mode) || ProcessingMode.APRITEK.equals(mode)) {
            counterpart.quantityFrom = -movement.quantityFrom;
        }
        Long counterpartId = helper.insertMovement(counterpart);
        for (StockItem item : helper.listItemsByMovement(keszletmozgasId)) {
            item.stockMovementId = counterpartId;
            item.count = -item.count;
            item.quantity = -item.quantity;
            if (!ProcessingMode.CSOPORTOS.equals(mode)) {
                item.speciesCode = species;
            }
            helper.insertMovementItem(item);
        }

        KeszletHelper.updateStockItems(helper.findLocationById(keszlethelyId).orgUnits, keszlethelyId, befoglaloEgysegId, this);
        printAndFinish();
    }

    /**
     * A failed print is only reported; the database changes stay.
     */
    private void printAndFinish() {
        try {
            BluetoothPrinter.print(this, ReceiptFormatter.formatDocumentById(this, keszletmozgasId));
        } catch (Exception e) {
            Toast.makeText(this, R.string.printErrorMsg, Toast.LENGTH_SHORT).show();
        }
        returnResult();
    }

    public void onDeleteClick(View view) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.keszletvaltozasTorlese)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EtaDatabaseHelper.getInstance(KeszletmozgasDetailsActivity.this).deleteItemsByMovement(keszletmozgasId);
                        EtaDatabaseHelper.getInstance(KeszletmozgasDetailsActivity.this).deleteMovement(keszletmozgasId);
                        returnResult();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void returnResult() {
        Intent data = new Intent();
        data.putExtra("search", search);
        data.putExtra("keszletmozgasId", keszletmozgasId);
        data.putExtra("befoglaloEgysegId", befoglaloEgysegId);
        data.putExtra("keszlethelyId", keszlethelyId);
        setResult(1, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        returnResult();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            returnResult();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        refreshDetails();
    }

    private ArrayAdapter<String> names(List<String> names) {
        return new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_atminosites_details);
        Intent intent = getIntent();
        keszlethelyId = intent.getLongExtra("keszlethelyId", 0L);
        befoglaloEgysegId = intent.getLongExtra("befoglaloEgysegId", 0L);
        keszletmozgasId = intent.getLongExtra("keszletmozgasId", 0L);
        search = intent.getStringExtra("search");

        EtaDatabaseHelper helper = EtaDatabaseHelper.getInstance(this);
        unit = helper.findEnclosingUnitById(befoglaloEgysegId);
        mode = ProcessingMode.valueOf(unit.type);
        if (keszletmozgasId == 0L) {
            keszletmozgasId = createMovement();
        }
        if (getActionBar() != null) {
            getActionBar().setTitle(unit.identifier);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ChoiceType speciesChoice = ChoiceType.FAFAJ_CSOPORTOS;
        ChoiceType assortmentChoice = ChoiceType.VALASZTEK_MAGLYA;
        switch (mode) {
            case EGYEDI:
                speciesChoice = ChoiceType.FAFAJ_EGYEDI;
                assortmentChoice = ChoiceType.VALASZTEK_EGYEDI;
                break;
            case SARANG:
                speciesChoice = ChoiceType.FAFAJ_SARANG;
                assortmentChoice = ChoiceType.VALASZTEK_SARANG;
                break;
            case APRITEK:
                speciesChoice = ChoiceType.FAFAJ_APRITEK;
                assortmentChoice = ChoiceType.VALASZTEK_APRITEK;
                break;
            default:
                findViewById(R.id.fafajPart).setVisibility(View.GONE);
                break;
        }
        speciesNames = helper.listNamesByChoiceType(speciesChoice);
        assortmentNames = helper.listNamesByChoiceType(assortmentChoice);
        AutoCompleteZeroHackTextView speciesView = (AutoCompleteZeroHackTextView) findViewById(R.id.fafajAutoComplete);
        speciesView.setThreshold(0);
        speciesView.setAdapter(names(speciesNames));
        AutoCompleteZeroHackTextView assortmentView = (AutoCompleteZeroHackTextView) findViewById(R.id.valasztekAutoComplete);
        assortmentView.setThreshold(0);
        assortmentView.setAdapter(names(assortmentNames));

        if (ProcessingMode.CSOPORTOS.equals(mode) || ProcessingMode.EGYEDI.equals(mode)) {
            ListView listView = (ListView) findViewById(R.id.list);
            adapter = new KeszletmozgasTetelAdapter(this, keszletmozgasId, befoglaloEgysegId);
            listView.setAdapter(adapter);
            // Only group rows are edited by diameter and count; single logs go piece by piece.
            if (ProcessingMode.CSOPORTOS.equals(mode)) {
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (movement.orderLine == 0) {
                            Intent edit = new Intent(KeszletmozgasDetailsActivity.this, KeszletmozgasTetelAtminositActivity.class);
                            edit.putExtra("search", search);
                            edit.putExtra("keszlethelyId", keszlethelyId);
                            edit.putExtra("befoglaloEgysegId", befoglaloEgysegId);
                            edit.putExtra("keszletmozgasId", keszletmozgasId);
                            edit.putExtra("id", ((StockItem) adapter.getItem(position)).id);
                            startActivityForResult(edit, 1);
                        }
                    }
                });
            }
        } else {
            findViewById(R.id.keszletmozgasPart).setVisibility(View.GONE);
        }

        refreshDetails();
    }
}
