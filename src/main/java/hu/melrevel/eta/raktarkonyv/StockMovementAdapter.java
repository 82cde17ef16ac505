/*
 * Lists the stock items of one movement as read-only rows. The constructor loads the items once
 * for movementId. getView shows each item's diameter, its quantity and the absolute value of its
 * count, and hides the add and remove buttons. Every getView call also reloads the movement by the
 * same movementId to get the orderId used to format the quantity.
 */
package hu.melrevel.eta.raktarkonyv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.model.StockItem;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.eta.util.ViewValueUtils;

import java.util.List;

public class StockMovementAdapter extends BaseAdapter {
    private Context context;
    private List<StockItem> items;
    private Long movementId;

    public StockMovementAdapter(Context context, Long movementId) {
        super();
        this.movementId = movementId;
        // The item list is read once. Later database changes appear only in a new adapter.
        this.items = EtaDatabaseHelper.getInstance(context).listItemsByMovement(movementId);
        this.context = context;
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
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final StockItem item = (StockItem) getItem(position);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.keszletmozgas_tetel_item, null);
        }
        TextView atmero = (TextView) convertView.findViewById(R.id.atmero);
        atmero.setText(Integer.toString(item.diameter));
        TextView mennyiseg = (TextView) convertView.findViewById(R.id.mennyiseg);
        // This lookup repeats for each row bound, and every row gets the same movement because
        // movementId never changes.
        StockMovement movement = EtaDatabaseHelper.getInstance(context).loadMovementById(movementId);
        // The quantity is formatted in the context of the movement's orderId.
        mennyiseg.setText(ViewValueUtils.formatForItem(item.quantity, context, movement.orderId));
        TextView db = (TextView) convertView.findViewById(R.id.db);
        // The sign is dropped for display, so a count of -3 shows as "3".
        db.setText(Integer.toString(Math.abs(item.count)));
        ImageView remove = (ImageView) convertView.findViewById(R.id.remove);
        // Both buttons are hidden on every bind so that reused rows never show them.
        remove.setVisibility(View.GONE);
        ImageView add = (ImageView) convertView.findViewById(R.id.add);
        add.setVisibility(View.GONE);

        return convertView;
    }
}
