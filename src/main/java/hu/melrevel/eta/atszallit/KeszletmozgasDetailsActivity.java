package hu.melrevel.eta.atszallit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.model.EnclosingUnit;
import hu.melrevel.eta.model.StockItem;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.eta.util.ProductionOperation;
import hu.melrevel.eta.util.ViewValueUtils;
import hu.melrevel.eta.util.VolumeCalculator;
import hu.melrevel.module.common.AppUtils;

/**
 * Details of one transfer movement (TERMELESATSZALLITAS). CSOPORTOS and EGYEDI units list the
 * items taken from the unit's stock; while the movement is open (orderLine 0) the add and remove
 * icons change an item's count by one piece (stored negative) and a row opens the item editor.
 * The edit button opens the transfer form, which saves and prints.
 */
public class KeszletmozgasDetailsActivity extends TransferBaseActivity {

    private EnclosingUnit unit;
    private ProcessingMode mode;
    private StockMovementItemAdapter adapter;

    private void refreshDetails() {
        document = EtaDatabaseHelper.getInstance(this).loadMovementById(stockMovementId);

        ((TextView) findViewById(R.id.bizonylat)).setText(ProductionOperation.valueOf(document.customerCode).getLabel()
                + " - " + AppUtils.formatStamp(document.partNumber)
                + (document.itemDescription != null ? " - " + document.itemDescription : ""));
        ((TextView) findViewById(R.id.line1)).setText(document.batchName);
        ((TextView) findViewById(R.id.line2)).setText(document.extraFour);
        ((TextView) findViewById(R.id.line3)).setText(document.extraSix);
        String quantity = ViewValueUtils.formatUnitForItem(document.unitPrice, this, packagingUnitId);
        if (adapter != null) {
            quantity = quantity + " - " + Math.abs(adapter.getTotalCount()) + " " + getString(R.string.db);
        }
        ((TextView) findViewById(R.id.line4)).setText(quantity);
    }

    /**
     * One more piece goes with the transfer, but never more than the stock holds.
     */
    public void addHandler(View view) {
        Long itemId = (Long) view.getTag();
        if (document.orderLine == 0 && adapter.canAdd(itemId)) {
            EtaDatabaseHelper.getInstance(this).decrementItemDb(itemId, true);
            VolumeCalculator.recalcMovement(this, stockMovementId, mode);
            adapter.selectForAdd(itemId);
            refreshDetails();
        }
    }

    public void removeHandler(View view) {
        Long itemId = (Long) view.getTag();
        if (document.orderLine == 0 && adapter.canRemove(itemId)) {
            EtaDatabaseHelper.getInstance(this).incrementItemDb(itemId, true);
            VolumeCalculator.recalcMovement(this, stockMovementId, mode);
            adapter.selectForRemove(itemId);
            refreshDetails();
        }
    }

    public void onEditClick(View view) {
        Intent intent = new Intent(this, KeszletmozgasAtszallitasActivity.class);
        putIds(intent);
        startActivityForResult(intent, 1);
    }

    private void putIds(Intent intent) {
        intent.putExtra("search", search);
        intent.putExtra("keszlethelyId", stockPlaceId);
        intent.putExtra("befoglaloEgysegId", packagingUnitId);
        intent.putExtra("keszletmozgasId", stockMovementId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        refreshDetails();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_atszallitas_details);

        unit = EtaDatabaseHelper.getInstance(this).findEnclosingUnitById(packagingUnitId);
        mode = ProcessingMode.valueOf(unit.type);
        if (getActionBar() != null) {
            getActionBar().setTitle(unit.identifier);
        }

        ((TextView) findViewById(R.id.line1Title)).setText(R.string.uj_keszlethely);
        ((TextView) findViewById(R.id.line2Title)).setText(R.string.szallito);
        ((TextView) findViewById(R.id.line3Title)).setText(R.string.szallitojegySzama);
        ((TextView) findViewById(R.id.line4Title)).setText(R.string.menny);

        if (ProcessingMode.CSOPORTOS.equals(mode) || ProcessingMode.EGYEDI.equals(mode)) {
            ListView listView = (ListView) findViewById(R.id.list);
            adapter = new StockMovementItemAdapter(this, stockMovementId, packagingUnitId, null, mode);
            listView.setAdapter(adapter);
            if (ProcessingMode.EGYEDI.equals(mode)) {
                ((TextView) findViewById(R.id.dbTableHeader)).setText(R.string.hosszusag);
                ((TextView) findViewById(R.id.fafajTableHeader)).setText("");
            }
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (document.orderLine == 0) {
                        Intent intent = new Intent(KeszletmozgasDetailsActivity.this, KeszletmozgasTetelSzerkeszteseActivity.class);
                        putIds(intent);
                        intent.putExtra("id", ((StockItem) adapter.getItem(position)).id);
                        startActivityForResult(intent, 1);
                    }
                }
            });
        } else {
            findViewById(R.id.keszletmozgasPart).setVisibility(View.GONE);
        }

        refreshDetails();
    }
}
