/*
 * List adapter for the items of one stock movement, with running totals of quantity and count.
 * reload reads the items from the database and recomputes the totals. notifyDataSetChanged is
 * overridden to call it, so every refresh rereads the database. At most one row is highlighted, in
 * red or green. getView formats each row by the processing mode and by whether the movement has an
 * order.
 */
package hu.melrevel.eta.bevetelezes;

import android.content.Context;
import android.support.v4.content.ContextCompat;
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
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.eta.util.ViewValueUtils;

import java.util.List;

public class StockMovementAdapter extends BaseAdapter {

    private Context context;
    private Long movementId;
    private String filter;
    private ProcessingMode mode;

    private List<StockItem> items;
    /**
     * Each setter clears the other id, so only one highlight colour is in use at a time.
     */
    private Long greenId;
    private Long redId;
    private Double totalWeight = 0d;
    private Integer totalCount = 0;

    public StockMovementAdapter(Context context, Long movementId, String search, ProcessingMode mode) {
        this.movementId = movementId;
        this.filter = search;
        this.context = context;
        reload();
        this.mode = mode;
    }

    /**
     * A non-null filter selects summary rows instead of the full item list. For example, items
     * with quantity 1.5 and 2.0 and counts 3 and 4 give totals of 3.5 and 7.
     */
    private void reload()
    {
        if(filter != null)
            items = EtaDatabaseHelper.getInstance(context).listItemSummaries(movementId, filter);
        else
            items = EtaDatabaseHelper.getInstance(context).listItemsByMovement(movementId);
        // The totals are reset first, so repeated reloads do not add onto earlier sums.
        this.totalWeight = 0d;
        this.totalCount = 0;
        for(StockItem item : items) {
            totalWeight += item.quantity;
            totalCount += item.count;
        }
    }

    public Double getTotalWeight() {
        return totalWeight;
    }

    /**
     * Calls the overridden notifyDataSetChanged, which reloads from the database before the list
     * redraws.
     */
    public void setGreenId(Long greenId) {
        this.greenId = greenId;
        this.redId = null;
        this.notifyDataSetChanged();
    }

    public void setFilter(String search) {
        this.filter = search;
        reload();
        // Calls super because reload has just run, so the override would read the data a second
        // time.
        super.notifyDataSetChanged();
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public void setRedId(Long redId) {
        this.redId = redId;
        this.greenId = null;
        this.notifyDataSetChanged();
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
        // Every row reports id 0, so rows are identified by their tag or position instead.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        StockItem item = (StockItem)getItem(i);
        // A recycled row view is reused, so every field that differs between rows is set again
        // below.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.keszletmozgas_tetel_item,
                    null);
        }
        // item.id must not be null, because equals is called on it; red is checked before green.
        if(item.id.equals(redId))
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.red));
        else if(item.id.equals(greenId))
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.green));
        else
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.light));
        TextView atmero = (TextView)view.findViewById(R.id.atmero);
        atmero.setText(Integer.toString(item.diameter));
        TextView mennyiseg = (TextView)view.findViewById(R.id.mennyiseg);
        // The movement is read from the database for each row drawn. An orderId of 0 formats the
        // quantity by mode; otherwise the order id picks the format.
        StockMovement currentMovement = EtaDatabaseHelper.getInstance(context).loadMovementById(movementId);
        mennyiseg.setText(currentMovement.orderId == 0 ? ViewValueUtils.formatByCategory(item.quantity, mode) : ViewValueUtils.formatForItem(item.quantity, context,
                currentMovement.orderId));
        TextView db = (TextView)view.findViewById(R.id.db);
        // EGYEDI rows hide the add and remove icons, show length in the count column and show the
        // internal and external ids; other modes show species and count and hide the id block.
        if(ProcessingMode.EGYEDI.equals(mode)) {
            view.findViewById(R.id.remove).setVisibility(View.GONE);
            view.findViewById(R.id.add).setVisibility(View.GONE);
            db.setText(Integer.toString(item.length));
            TextView bAzon = (TextView)view.findViewById(R.id.belsoAzon);
            bAzon.setText(item.internalId);
            TextView kAzon = (TextView)view.findViewById(R.id.kulsoAzon);
            kAzon.setText(item.externalId);
        } else {
            TextView fafaj = (TextView)view.findViewById(R.id.fafaj);
            fafaj.setText(item.speciesCode);
            fafaj.setVisibility(View.VISIBLE);
            view.findViewById(R.id.azonositok).setVisibility(View.GONE);
            db.setText(Integer.toString(item.count));
        }
        // The item id is stored in each icon's tag, so a click handler can tell which item was
        // pressed.
        ImageView removeImage = (ImageView)view.findViewById(R.id.remove);
        removeImage.setTag(item.id);
        ImageView addImage = (ImageView)view.findViewById(R.id.add);
        addImage.setTag(item.id);
        return view;
    }

    /**
     * Reloads before redrawing, so the rows and totals always follow the database.
     */
    @Override
    public void notifyDataSetChanged() {
        reload();
        super.notifyDataSetChanged();
    }

}
