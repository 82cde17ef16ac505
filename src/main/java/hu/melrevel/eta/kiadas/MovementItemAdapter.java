/*
 * Lists the stock items of one movement for an Android list view, loading rows and running totals
 * from EtaDatabaseHelper and, in CSOPORTOS mode, a map of group totals for the unit. The
 * constructor, setFilter and every notifyDataSetChanged reload both the items and the group map
 * from the database, so the list never shows cached rows after a change. Rows are colored by a
 * single highlighted id, green or red, and the add and remove icons carry the row's item id as
 * their tag.
 */
package hu.melrevel.eta.kiadas;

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
 * Each row is one StockItem of the movement, optionally text-filtered. In CSOPORTOS mode, rows
 * also show a group total looked up in groupCounts.
 */
public class MovementItemAdapter extends BaseAdapter {

    private List<StockItem> items;
    /**
     * Group totals keyed by a code string joined with a count. It is filled only in CSOPORTOS mode
     * and is empty otherwise.
     */
    private Map<String, Integer> groupCounts;
    private Long movementId;
    private Long unitId;
    /**
     * Running sums over the currently loaded items, recomputed by loadItems.
     */
    private Double totalWeight = 0D;
    private Integer totalCount = 0;
    private String filter;
    private Context context;
    /**
     * At most one of greenId and redId is set at a time, because each setter clears the other.
     */
    private Long greenId;
    private Long redId;
    private ProcessingMode mode;

    public MovementItemAdapter(Context context, Long movementId, Long unitId, String filter, ProcessingMode mode) {
        this.movementId = movementId;
        this.unitId = unitId;
        this.filter = filter;
        this.context = context;
        this.mode = mode;
        loadItems();
        loadGroupCounts();
    }

    /**
     * A non-null filter switches to the summary query, while a null filter lists every item of the
     * movement.
     */
    private void loadItems() {
        if (filter != null)
            items = EtaDatabaseHelper.getInstance(context).listItemSummaries(movementId, filter);
        else
            items = EtaDatabaseHelper.getInstance(context).listItemsByMovement(movementId);

        // Totals are reset before summing so reloads do not accumulate. For quantities 1.5 and 2.0
        // with counts 3 and -1, totalWeight becomes 3.5 and totalCount 2.
        totalWeight = 0D;
        totalCount = 0;
        for (StockItem item : items) {
            totalWeight += item.quantity;
            totalCount += item.count.intValue();
        }
    }

    private void loadGroupCounts() {
        // A fresh map is built on each call, so in modes other than CSOPORTOS it stays empty and
        // no row finds a group total.
        groupCounts = new LinkedHashMap<>();
        if (ProcessingMode.CSOPORTOS.equals(mode)) {
            List<ItemRecord> list;
            if (filter != null)
                list = EtaDatabaseHelper.getInstance(context).listRecordSummariesBySpecies(unitId, filter);
            else
                list = EtaDatabaseHelper.getInstance(context).listRecordSummaries(unitId);

            for (ItemRecord record : list) {
                // The key is record.code followed by record.count as text, so code "AB" with count
                // 4 gives "AB4". A later record with the same key overwrites the earlier total.
                // Lookups use StockItem.getKey().
                groupCounts.put(record.code + record.count, record.total);
            }
        }
    }

    public Double getTotalWeight() {
        return totalWeight;
    }

    public void setFilter(String filter) {
        this.filter = filter;
        loadItems();
        loadGroupCounts();

        // Calls the base implementation directly, because the overridden notifyDataSetChanged
        // would reload the data a second time.
        super.notifyDataSetChanged();
    }

    /**
     * Reads the item fresh from the database. In EGYEDI mode an item is selectable only when its
     * count is zero. In CSOPORTOS mode it must have a group entry whose total exceeds the absolute
     * count: total 5 with count -3 passes (5 > 3), but count -5 does not. Every other case returns
     * false.
     */
    public boolean isSelectable(Long id) {
        StockItem stock = EtaDatabaseHelper.getInstance(context).findMovementItem(id);
        if (ProcessingMode.EGYEDI.equals(mode) && Math.abs(stock.count.intValue()) == 0) {
            return true;
        }
        else if (ProcessingMode.CSOPORTOS.equals(mode) && groupCounts.containsKey(stock.getKey())) {
            return groupCounts.get(stock.getKey()).intValue() > Math.abs(stock.count.intValue());
        }
        else return false;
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
        return 0;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    /**
     * Returns true for any nonzero count, negative ones included.
     */
    public boolean hasStock(Long itemId) {
        return EtaDatabaseHelper.getInstance(context).findMovementItem(itemId).count.intValue() != 0;
    }

    /**
     * Goes through the overridden notifyDataSetChanged, so changing the highlight also reloads the
     * items from the database.
     */
    public void setGreenId(Long greenId) {
        this.greenId = greenId;
        this.redId = null;
        notifyDataSetChanged();
    }

    public void setRedId(Long redId) {
        this.redId = redId;
        this.greenId = null;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        StockItem si = (StockItem)getItem(i);

        // Recycled row views are reused. The code below resets the background and the texts so
        // values from an earlier row do not linger.
        if (view==null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.keszletmozgas_tetel_item, null);
        }

        if (si.id.equals(redId)) {
            view.setBackgroundColor(Color.RED);
        }
        else if (si.id.equals(greenId)) {
            view.setBackgroundColor(Color.GREEN);
        }
        else {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.light));
        }

        TextView atmeroView = (TextView) view.findViewById(R.id.atmero);
        TextView mennyisegView = (TextView) view.findViewById(R.id.mennyiseg);
        TextView dbView = (TextView) view.findViewById(R.id.db);
        TextView edbView = (TextView) view.findViewById(R.id.edb);

        atmeroView.setText(Integer.toString(si.diameter.intValue()));
        mennyisegView.setText(ViewValueUtils.formatForItem(si.quantity, context, unitId));

        // EGYEDI rows show the length, a "1 / n" count built from the absolute count, and the two
        // identifiers. Other modes show the species code and hide the identifier block instead.
        if (ProcessingMode.EGYEDI.equals(mode)) {
            edbView.setVisibility(View.VISIBLE);
            dbView.setText(Integer.toString(si.length.intValue()));
            edbView.setText("1 / " + Integer.toString(Math.abs(si.count.intValue())));
            TextView belsoAzon = (TextView) view.findViewById(R.id.belsoAzon);
            TextView kulsoAzon = (TextView) view.findViewById(R.id.kulsoAzon);
            belsoAzon.setText(si.internalId);
            kulsoAzon.setText(si.externalId);
        }
        else {
            TextView fafajView = (TextView) view.findViewById(R.id.fafaj);
            fafajView.setText(si.speciesCode);
            fafajView.setVisibility(View.VISIBLE);
            view.findViewById(R.id.azonositok).setVisibility(View.GONE);

            // Rows with no matching group entry get an empty count text rather than keeping a
            // recycled value.
            if (groupCounts.containsKey(si.getKey())) {
                dbView.setText(groupCounts.get(si.getKey()) + " / " + Integer.toString(Math.abs(si.count.intValue())));
            } else {
                dbView.setText("");
            }
        }

        // The tag lets a shared click handler tell which item's icon was pressed.
        ImageView removeAction = (ImageView)view.findViewById(R.id.remove);
        removeAction.setTag(si.id);

        ImageView addAction = (ImageView)view.findViewById(R.id.add);
        addAction.setTag(si.id);

        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        loadItems();
        loadGroupCounts();
        super.notifyDataSetChanged();
    }
}
