package hu.melrevel.eta.kiadas;

import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;

import hu.melrevel.eta.R;
import hu.melrevel.eta.bevetelezes.MovementDetailsBaseActivity;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.eta.util.VolumeCalculator;

/**
 * Details of an issue (TERMELESKIADAS) and its items. Each item is a stock line of the unit: add
 * takes one more piece of it (the count goes further below zero while the stock allows), remove
 * puts one back.
 */
public class KeszletmozgasDetailsActivity extends MovementDetailsBaseActivity {

    private MovementItemAdapter adapter;

    @Override
    protected BaseAdapter createAdapter() {
        adapter = new MovementItemAdapter(this, stockMovementId, selected.orderId, selectedFilter, mode);
        return adapter;
    }

    @Override
    protected void applyFilter(String filter) {
        adapter.setFilter(filter);
    }

    @Override
    protected void showTotals(StockMovement shown) {
        shown.unitPrice = adapter.getTotalWeight();
        shown.status = adapter.getTotalCount();
    }

    @Override
    protected Class<?> getFormClass() {
        return KeszletmozgasKiadasaActivity.class;
    }

    /**
     * Takes one more piece of the item (tag = item id) while the stock line has it.
     */
    public void addHandler(View view) {
        Long itemId = (Long) view.getTag();
        if (isOpen() && adapter.isSelectable(itemId)) {
            EtaDatabaseHelper.getInstance(this).decrementItemDb(itemId, true);
            VolumeCalculator.recalcMovement(this, stockMovementId, mode);
            adapter.setGreenId(itemId);
            refreshDetails();
        }
    }

    /**
     * Puts one piece of the item back.
     */
    public void removeHandler(View view) {
        Long itemId = (Long) view.getTag();
        if (isOpen() && adapter.hasStock(itemId)) {
            EtaDatabaseHelper.getInstance(this).incrementItemDb(itemId, true);
            VolumeCalculator.recalcMovement(this, stockMovementId, mode);
            adapter.setRedId(itemId);
            refreshDetails();
        }
    }

    /**
     * The items are the unit's stock lines, created with the movement; none are added here, so
     * the add-item button is hidden.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.ujTetel).setVisibility(View.GONE);
    }

}
