package hu.melrevel.eta.atdolgoz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.bevetelezes.StockMovementAdapter;
import hu.melrevel.eta.model.EnclosingUnit;
import hu.melrevel.eta.model.ItemRecord;
import hu.melrevel.eta.model.StockItem;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.eta.util.ViewValueUtils;
import hu.melrevel.eta.util.VolumeCalculator;

import java.util.LinkedList;
import java.util.List;

/**
 * Source of a reprocessing for CSOPORTOS and EGYEDI units: the unit's stock lines become items of
 * the reprocessing movement, and what is taken is stored as negative counts. Zero items are
 * dropped when the screen is left.
 */
public class CsoportosAtdolgozasActivity extends AtdolgozBaseActivity {

    private StockMovementAdapter adapter;
    private String selectedFilter;
    private EnclosingUnit unit;
    private List<String> species;

    /**
     * Adds zero items for the stock lines of one species, one per KESZLET row.
     */
    private void addStockItems(EtaDatabaseHelper helper, String fafaj) {
        for (ItemRecord stock : helper.findStockByParentAndWoodType(unitId, fafaj)) {
            helper.insertMovementItem(new StockItem(null, reprocessMovementId, stock.quantity, stock.count, 0, 0.0,
                    null, null, fafaj, stock.extraNote, null));
        }
    }

    private void recalc() {
        VolumeCalculator.recalcMovement(this, reprocessMovementId, ProcessingMode.valueOf(unit.type));
        movement = EtaDatabaseHelper.getInstance(this).loadMovementById(reprocessMovementId);
        ((TextView) findViewById(R.id.bizonylat)).setText(unit.identifier + " - "
                + ViewValueUtils.formatWithUnit(movement.unitPrice, unit.type));
    }

    private void populateSwitchMenu() {
        ViewValueUtils.fillSwitchMenu(this, species, selectedFilter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_csoportos_atdolgozas);
        EtaDatabaseHelper helper = EtaDatabaseHelper.getInstance(this);
        unit = helper.findEnclosingUnitById(unitId);
        // Every species of the unit's stock gets its lines, unless some are already taken.
        species = new LinkedList<>();
        for (ItemRecord stock : helper.findStockByParent(unitId)) {
            if (!species.contains(stock.code)) {
                species.add(stock.code);
                if (helper.listItemSummaries(reprocessMovementId, stock.code).isEmpty()) {
                    addStockItems(helper, stock.code);
                }
            }
        }
        populateSwitchMenu();
        ListView listView = (ListView) findViewById(R.id.list);
        adapter = new StockMovementAdapter(this, reprocessMovementId, selectedFilter, ProcessingMode.valueOf(unit.type));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CsoportosAtdolgozasActivity.this, KeszletmozgasTetelSzerkeszteseActivity.class);
                intent.putExtra("search", search);
                intent.putExtra("keszlethelyId", stockPlaceId);
                intent.putExtra("befoglaloEgysegId", unitId);
                intent.putExtra("keszletmozgasId", reprocessMovementId);
                intent.putExtra("id", ((StockItem) adapter.getItem(position)).id);
                startActivityForResult(intent, 1);
            }
        });
        recalc();
        ViewValueUtils.showStockInfo(unitId, this);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        recalc();
        adapter.notifyDataSetChanged();
    }

    /**
     * A null tag is the Σ button and clears the filter.
     */
    public void onButtonClick(View view) {
        selectedFilter = (view.getTag() != null ? view.getTag().toString() : null);
        adapter.setFilter(selectedFilter);
        populateSwitchMenu();
    }

    /**
     * Takes the whole stock of the selected species (or of every species): its lines are rebuilt
     * from the stock and negated.
     */
    public void onAllClick(View view) {
        EtaDatabaseHelper helper = EtaDatabaseHelper.getInstance(this);
        for (String fafaj : species) {
            if (selectedFilter == null || selectedFilter.equals(fafaj)) {
                helper.deleteMovementItemsBySpecies(reprocessMovementId, fafaj);
                addStockItems(helper, fafaj);
            }
        }
        if (selectedFilter == null) {
            helper.updateNegatedDb(unitId, reprocessMovementId);
        } else {
            helper.updateNegatedDbBySpecies(unitId, reprocessMovementId, selectedFilter);
        }
        recalc();
        adapter.notifyDataSetChanged();
    }

    public void onNoneClick(View view) {
        if (selectedFilter == null) {
            EtaDatabaseHelper.getInstance(this).zeroItemDbByMovement(reprocessMovementId);
        } else {
            EtaDatabaseHelper.getInstance(this).zeroItemDbBySpecies(reprocessMovementId, selectedFilter);
        }
        recalc();
        adapter.notifyDataSetChanged();
    }

    /**
     * One piece more is taken, up to the stock of the line.
     */
    public void addHandler(View view) {
        Long itemId = (Long) view.getTag();
        EtaDatabaseHelper helper = EtaDatabaseHelper.getInstance(this);
        StockItem item = helper.findMovementItem(itemId);
        List<ItemRecord> stock = helper.findStockByParentWoodTypeDiameter(unitId, item.speciesCode, item.diameter);
        if (stock.size() == 1 && -item.count < stock.get(0).total) {
            helper.decrementItemDb(itemId, true);
            recalc();
            adapter.setGreenId(itemId);
        }
    }

    /**
     * One piece less is taken, down to zero.
     */
    public void removeHandler(View view) {
        Long itemId = (Long) view.getTag();
        if (EtaDatabaseHelper.getInstance(this).findMovementItem(itemId).count < 0) {
            EtaDatabaseHelper.getInstance(this).incrementItemDb(itemId, true);
            recalc();
            adapter.setRedId(itemId);
        }
    }

    @Override
    protected void finishWithResult(int resultCode) {
        EtaDatabaseHelper.getInstance(this).deleteZeroItems(reprocessMovementId);
        recalc();
        super.finishWithResult(resultCode);
    }
}
