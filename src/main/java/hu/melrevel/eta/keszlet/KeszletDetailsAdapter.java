/*
 * Adapts the stock rows of one enclosing unit, fetched once by findStockByParent when the adapter
 * is built, to a flat read-only list. Each row reuses the keszletmozgas_tetel_item layout with its
 * add and remove icons hidden.
 */
package hu.melrevel.eta.keszlet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.model.ItemRecord;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.eta.util.ViewValueUtils;

import java.util.List;

public class KeszletDetailsAdapter extends BaseAdapter {
    private Context context;
    private List<ItemRecord> items;

    public KeszletDetailsAdapter(Context context,
                                 Long befoglaloEgysegId) {
        super();
        this.context = context;
        items = EtaDatabaseHelper
                .getInstance(context).findStockByParent(befoglaloEgysegId);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(final int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Rows are told apart by position only; every id is 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView,
                        final ViewGroup parent) {
        // Each row shows item.count, the weight formatted by ViewValueUtils.formatForItem with the
        // row's groupId, and the absolute total, so a stored total of -3 reads as 3.
        final ItemRecord item = (ItemRecord) getItem(position);
        // A recycled view keeps its old texts until the setters below overwrite them, which is why
        // every field is set on each call.
        if (convertView == null) {
            final LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(
                    R.layout.keszletmozgas_tetel_item, null);
        }

        ((TextView) convertView.findViewById(R.id.atmero)).setText(Integer
                .toString(item.count));
        ((TextView) convertView.findViewById(R.id.mennyiseg))
                .setText(ViewValueUtils.formatForItem(item.weight, context, item.groupId));
        ((TextView) convertView.findViewById(R.id.db))
                .setText(Integer.toString(Math.abs(item.total)));

        ((ImageView) convertView.findViewById(R.id.remove))
                .setVisibility(View.GONE);
        ((ImageView) convertView.findViewById(R.id.add))
                .setVisibility(View.GONE);
        return convertView;
    }
}
