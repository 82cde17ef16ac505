/*
 * Feeds a list of one stock movement's items and answers whether a selected item may be added or
 * removed. reload fetches the items and recomputes the totals, and rebuildCounts fills the per-key
 * available counts; both run in the constructor, in applyFilter and on every notifyDataSetChanged,
 * so each refresh rereads the database. canAdd and canRemove look the selected item up again by
 * id. selectForAdd and selectForRemove mark one row, which getView colours green or red.
 */
package hu.melrevel.eta.atszallit;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.model.ItemRecord;
import hu.melrevel.eta.model.StockItem;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.eta.util.ViewValueUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the stock items of one movement and keeps running totals. In CSOPORTOS mode it also keeps
 * the available count per item key for the unit.
 */
public class StockMovementItemAdapter extends BaseAdapter {

    private Context context;

    private List<StockItem> items;
    private Long movementId;
    private Long unitId;
    private ProcessingMode mode;

    private Long selectedAddId;
    private Long selectedRemoveId;

    private String searchText;

    /**
     * Sums of quantity and count over the currently loaded items, rebuilt by reload.
     */
    private Double totalAmount = (double) 0;
    private Integer totalCount = 0;

    /**
     * Available count per item key; it stays empty outside CSOPORTOS mode.
     */
    private Map<String, Integer> countsByKey;

    public StockMovementItemAdapter(Context context, Long movementId, Long unitId, String searchText, ProcessingMode mode) {
        super();

        this.movementId = movementId;
        this.unitId = unitId;
        this.searchText = searchText;
        this.context = context;
        this.mode = mode;

        reload();
        rebuildCounts();
    }

    private void reload() {
        // A non-null search text switches to the summary query filtered by that text; null lists
        // every item of the movement.
        if (searchText != null) {
            items = EtaDatabaseHelper.getInstance(context).listItemSummaries(movementId, searchText);
        } else {
            items = EtaDatabaseHelper.getInstance(context).listItemsByMovement(movementId);
        }

        // Totals are reset before summing so that repeated reloads do not accumulate.
        totalAmount = (double) 0;
        totalCount = 0;

        for (StockItem i: items) {
            totalAmount += i.quantity;
            totalCount += i.count;
        }
    }

    // In group mode, collects the available count for each item key
    private void rebuildCounts() {
        // A fresh map on every call, so keys from an earlier filter never linger.
        countsByKey = new LinkedHashMap<>();
        if (ProcessingMode.CSOPORTOS.equals(mode)) {
            List<ItemRecord> list = (searchText != null) ?
                    EtaDatabaseHelper.getInstance(context).listRecordSummariesBySpecies(unitId, searchText) :
                    EtaDatabaseHelper.getInstance(context).listRecordSummaries(unitId);

            for (ItemRecord i: list) {
                // The key is code and count joined as text, for example "AB" and 12 give "AB12".
                // Lookups use StockItem.getKey(), so both must build the same string. A later record
                // with the same key overwrites an earlier one.
                countsByKey.put(i.code + i.count, i.total);
            }
        }
    }

    public Double getTotalAmount() {
        return totalAmount;
    }

    public void applyFilter(String searchText) {
        this.searchText = searchText;
        reload();
        rebuildCounts();
        // Calls the superclass directly because this class's notifyDataSetChanged override would
        // reload and rebuild a second time.
        super.notifyDataSetChanged();
    }

    public boolean canAdd(Long selectedId) {
        boolean rc = true;
        // The item is reread from the database by id, so the check uses the stored count rather
        // than the listed row.
        StockItem selected = EtaDatabaseHelper.getInstance(context).findMovementItem(selectedId);

        // An individual item can be added only while its count is 0. A group item needs more
        // available than already moved: with 4 available, a count of -3 allows adding, while -4
        // does not. A key missing from countsByKey refuses.
        if (ProcessingMode.EGYEDI.equals(mode) && Math.abs(selected.count) == 0)
            rc = true;
        else if (ProcessingMode.CSOPORTOS.equals(mode) && countsByKey.containsKey(selected.getKey()) && countsByKey.get(selected.getKey()) > Math.abs(selected.count))
            rc = true;
        else
            rc = false;

        return rc;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public boolean canRemove(Long selectedId) {
        StockItem selected = EtaDatabaseHelper.getInstance(context).findMovementItem(selectedId);

        // Removal is allowed whenever a count has been recorded, of either sign.
        return selected.count != 0;
    }

    /**
     * Add and remove selections clear each other; the overridden notify call reloads from the
     * database before redrawing.
     */
    public void selectForAdd(Long selectedId) {
        this.selectedAddId = selectedId;
        this.selectedRemoveId = null;
        notifyDataSetChanged();
    }

    public void selectForRemove(Long selectedId) {
        this.selectedRemoveId = selectedId;
        this.selectedAddId = null;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every position reports 0; rows are identified instead by the item id set as the tag of
        // their add and remove icons.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final StockItem item = (StockItem)getItem(i);

        // Recycled rows are reused as they are, so the background and this mode's fields are
        // rewritten on each call.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.keszletmozgas_tetel_item, null);
        }

        // The remove selection is checked first; since the select methods clear each other, at
        // most one of the two ids is set.
        if (item.id.equals(selectedRemoveId))
            view.setBackgroundColor(Color.RED);
        else if (item.id.equals(selectedAddId))
            view.setBackgroundColor(Color.GREEN);
        else
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.light));

        ((TextView)view.findViewById(R.id.atmero)).setText(Integer.toString(item.diameter.intValue()));
        ((TextView)view.findViewById(R.id.mennyiseg)).setText(ViewValueUtils.formatForItem(item.quantity, context, unitId));

        TextView db = ((TextView)view.findViewById(R.id.db));
        TextView edb = ((TextView)view.findViewById(R.id.edb));

        if (ProcessingMode.EGYEDI.equals(mode)) {
            edb.setVisibility(View.VISIBLE);
            db.setText(Integer.toString(item.length.intValue()));
            // Shows "1 / n" with n the absolute count, for example "1 / 1" for a count of -1.
            edb.setText("1 / " + Integer.toString(Math.abs(item.count)));
            ((TextView)view.findViewById(R.id.belsoAzon)).setText(item.internalId);
            ((TextView)view.findViewById(R.id.kulsoAzon)).setText(item.externalId);
        } else {
            TextView fafaj = ((TextView)view.findViewById(R.id.fafaj));
            fafaj.setText(item.speciesCode);
            fafaj.setVisibility(View.VISIBLE);

            view.findViewById(R.id.azonositok).setVisibility(View.GONE);

            // Shows available over moved, for example "12 / 3" for 12 available and a count of -3;
            // an unknown key leaves the cell empty.
            if (countsByKey.containsKey(item.getKey())) {
                db.setText(countsByKey.get(item.getKey()) + " / " + Integer.toString(Math.abs(item.count)));
            } else {
                db.setText("");
            }
        }

        ImageView remove = (ImageView)view.findViewById(R.id.remove);
        // The icons carry the item id as their tag, since getItemId gives no usable id.
        remove.setTag(item.id);

        ImageView add = (ImageView)view.findViewById(R.id.add);
        add.setTag(item.id);

        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        reload();
        rebuildCounts();
        super.notifyDataSetChanged();
    }
}
