package hu.melrevel.eta.befoglaloegys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.atdolgoz.KeszletmozgasAtdolgozActivity;
import hu.melrevel.eta.atszallit.KeszletmozgasAtszallitasActivity;
import hu.melrevel.eta.bevetelezes.KeszletmozgasFelveteleActivity;
import hu.melrevel.eta.keszlet.KeszletActivity;
import hu.melrevel.eta.kiadas.KeszletmozgasKiadasaActivity;
import hu.melrevel.eta.model.EnclosingUnit;
import hu.melrevel.eta.model.ItemRecord;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.eta.util.ExpandableExpandHackListView;
import hu.melrevel.eta.util.ProductionOperation;
import hu.melrevel.eta.util.StockMovementNavigator;
import hu.melrevel.module.common.AppUtils;

/**
 * Shows one enclosing unit's stock movements grouped by operation. The group icons start a new
 * movement of their operation, and a child opens its movement through StockMovementNavigator.
 * Result codes 2 and 3 of the movement forms are handed on to the caller, which then opens the new
 * movement (2) or this unit again (3). Every other return reloads the list.
 */
public class BefoglaloEgysDetailsActivity extends Activity {
    private UnitDetailsAdapter adapter;

    private Long keszlethelyId;
    private Long befoglaloEgysegId;
    private String search;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_befoglalo_egys_details);
        search = getIntent().getStringExtra("search");
        keszlethelyId = getIntent().getLongExtra("keszlethelyId", 0L);
        befoglaloEgysegId = getIntent().getLongExtra("befoglaloEgysegId", 0L);
        EnclosingUnit unit = EtaDatabaseHelper.getInstance(this).findEnclosingUnitById(befoglaloEgysegId);

        ExpandableExpandHackListView list = (ExpandableExpandHackListView) findViewById(R.id.list);
        adapter = new UnitDetailsAdapter(this, befoglaloEgysegId, keszlethelyId);
        list.setAdapter(adapter);
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                StockMovement movement = (StockMovement) adapter.getChild(groupPosition, childPosition);
                StockMovementNavigator.openStockMovementDetails(BefoglaloEgysDetailsActivity.this, search, keszlethelyId, befoglaloEgysegId, movement.id);
                return false;
            }
        });

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle(unit.identifier);
        }
    }

    /**
     * Starts a movement screen for this unit with request code 1.
     */
    private void startMovement(Class<?> screen, Long keszletmozgasId) {
        Intent intent = new Intent(this, screen);
        intent.putExtra("search", search);
        intent.putExtra("keszlethelyId", keszlethelyId);
        intent.putExtra("befoglaloEgysegId", befoglaloEgysegId);
        intent.putExtra("keszletmozgasId", keszletmozgasId);
        startActivityForResult(intent, 1);
    }

    public void onBevetelClick(View view) {
        startMovement(KeszletmozgasFelveteleActivity.class, 0L);
    }

    public void onKiadasClick(View view) {
        startMovement(KeszletmozgasKiadasaActivity.class, 0L);
    }

    public void onAtminositesClick(View view) {
        startMovement(hu.melrevel.eta.atminosit.KeszletmozgasDetailsActivity.class, 0L);
    }

    public void onAtszallitasClick(View view) {
        startMovement(KeszletmozgasAtszallitasActivity.class, 0L);
    }

    /**
     * The reprocessing screen works on an existing parent movement, so an open TERMELESATDOLGOZAS
     * movement is stored first, carrying the unit's stock attributes for the stock check and the
     * legal title chosen here, which keys the allowed difference of the print check.
     */
    public void onAtdolgozasClick(View view) {
        final String[] titles = EtaDatabaseHelper.getInstance(this).findTitleNames(ProductionOperation.TERMELESATDOLGOZAS.toString()).toArray(new String[0]);
        new AlertDialog.Builder(this).setTitle(R.string.jogcim).setItems(titles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startReprocessing(titles[which]);
            }
        }).show();
    }

    private void startReprocessing(String jogcim) {
        StockMovement movement = new StockMovement();
        movement.customerCode = ProductionOperation.TERMELESATDOLGOZAS.toString();
        movement.orderId = befoglaloEgysegId;
        movement.orderLine = 0;
        movement.priority = 0;
        movement.partNumber = AppUtils.currentStamp();
        movement.batchExtra = jogcim;
        ItemRecord stock = EtaDatabaseHelper.getInstance(this).findFirstByEnclosingUnit(befoglaloEgysegId);
        if (stock != null) {
            movement.customerName = stock.code;
            movement.orderCode = stock.label;
            movement.projectCode = stock.note;
            movement.quantityFrom = stock.quantity;
            movement.quantityTo = stock.minCount;
            movement.quantityUnit = stock.maxCount;
        }
        Long keszletmozgasId = EtaDatabaseHelper.getInstance(this).insertMovement(movement);
        startMovement(KeszletmozgasAtdolgozActivity.class, keszletmozgasId);
    }

    public void onKeszletClick(View view) {
        Intent intent = new Intent(this, KeszletActivity.class);
        intent.putExtra("search", search);
        intent.putExtra("befoglaloEgysegId", befoglaloEgysegId);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        search = data.getStringExtra("search");
        if (resultCode == 2 || resultCode == 3) {
            setResult(resultCode, data);
            finish();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Result 1 makes the caller reload; the ids and search are handed back.
     */
    private void finishWithResult() {
        Intent data = new Intent();
        data.putExtra("search", search);
        data.putExtra("keszlethelyId", keszlethelyId);
        data.putExtra("befoglaloEgysegId", befoglaloEgysegId);
        setResult(1, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishWithResult();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
