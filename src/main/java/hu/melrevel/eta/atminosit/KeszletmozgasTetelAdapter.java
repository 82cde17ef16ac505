/*
 * Backs a list of one movement's stock items, re-reading the items and a count summary for unitId
 * from the database on every notifyDataSetChanged. selectItem and markItem each set one
 * highlighted id, clear the other and trigger that reload; getView then colours and fills each
 * recycled row.
 */
package hu.melrevel.eta.atminosit;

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
import hu.melrevel.eta.util.ViewValueUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the stock items of movementId. It shows each row's piece count next to the count in the
 * stock of unitId for the same diameter, and colours one selected row green or one marked row
 * red.
 */
public class KeszletmozgasTetelAdapter extends BaseAdapter {
	private Context context;
	private List<StockItem> items;
    private Long movementId;
    /**
     * Summary from listRecordSummaries(unitId): each record's count field is the key and its total
     * the value, matched in getView against a row's diameter.
     */
    private Map<Integer, Integer> dbCounts; 
    /**
     * At most one of these is set at a time, because selectItem and markItem each clear the other.
     * Null matches no row, since Long.equals(null) is false.
     */
    private Long selectedId;
    private Long removedId;
    private Long unitId;
	
	public KeszletmozgasTetelAdapter(Context context, Long movementId, Long unitId) {
        this.movementId = movementId;
        this.unitId = unitId;
        items = EtaDatabaseHelper.getInstance(context).listItemsByMovement(movementId);
        loadCounts();
        this.context = context;
	}
     
    // piece counts keyed by diameter
    private void loadCounts() {
        // A fresh map on each load, so keys gone from the database don't linger; if two records
        // share a count, put keeps the later total.
        dbCounts = new LinkedHashMap<Integer, Integer>();
        List<ItemRecord> dbList = EtaDatabaseHelper.getInstance(context).listRecordSummaries(unitId);
    	for (ItemRecord db: dbList) {
        	dbCounts.put(db.count, db.total);
        }
    }

    public void selectItem(Long id)
    {
        selectedId = id;
        removedId = null;
        this.notifyDataSetChanged();

    }

    public void markItem(Long id) {
        removedId = id;
        selectedId = null;
        this.notifyDataSetChanged();
    }

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
        return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        StockItem item = (StockItem) getItem(position);
		if (convertView == null)
			convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.keszletmozgas_tetel_item, null);

        // The marked check comes first, so red wins. Rows are recycled, so every branch must set a
        // colour to overwrite the previous row's.
        if(item.id.equals(removedId)) {
            convertView.setBackgroundColor(Color.RED);
        } else if(item.id.equals(selectedId)) {
           convertView.setBackgroundColor(Color.GREEN);
        } else {
            convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.light));
        }
        TextView text = (TextView) convertView.findViewById(R.id.atmero);
        text.setText(Integer.toString(item.diameter));
        text = (TextView) convertView.findViewById(R.id.mennyiseg);
        text.setText(ViewValueUtils.formatUnitForItem(item.quantity, context , unitId));
        TextView tvMennyiseg = (TextView) convertView.findViewById(R.id.db);
        // Example: summary {30→4} and a row with diameter 30 and count -5 shows "4 / 5 db"; a
        // diameter absent from the summary shows just "5 db". abs drops the stored negative sign.
        if (dbCounts.containsKey(item.diameter)) {
            int db = dbCounts.get(item.diameter);
            tvMennyiseg.setText(Integer.toString(db) + " / " + Integer.toString(Math.abs(item.count)) + " db");
       } else {
            tvMennyiseg.setText(Integer.toString(Math.abs(item.count)) + " db");
        }
        ImageView remove = (ImageView) convertView.findViewById(R.id.remove);
        // The row's item id travels as the tag of both icons, so a click on either can tell which
        // item it belongs to.
        remove.setTag(item.id);
        ImageView add = (ImageView) convertView.findViewById(R.id.add);
        add.setTag(item.id);
		return convertView;
	}

    @Override
    public void notifyDataSetChanged() {
        // Reloads items and counts before the base notification, so every caller, including
        // selectItem and markItem, redraws from current database state.
        items = EtaDatabaseHelper.getInstance(context).listItemsByMovement(movementId);
        loadCounts();
        super.notifyDataSetChanged();
    }

}
