/*
 * Builds an expandable list for one warehouse from three structures that load fills together, all
 * keyed by unit identifier. groupKeys fixes the group order, groupsByKey gives the unit for a
 * group row, and childrenByGroup gives that group's movement rows. Every view method turns a
 * position into a key through groupKeys and then reads the maps, so all three must stay in step.
 * The group header also runs one more database query, for the unit's first item record, each time
 * a group row is bound.
 */
package hu.melrevel.eta.raktarkonyv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.model.EnclosingUnit;
import hu.melrevel.eta.model.ItemRecord;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.eta.util.ProductionOperation;
import hu.melrevel.eta.util.ViewValueUtils;
import hu.melrevel.module.common.AppUtils;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Expandable list of the enclosing units of one warehouse, each group keyed by unit.identifier,
 * with that unit's stock movements as children. Data is read once, in the constructor.
 */
public class LedgerGroupAdapter extends BaseExpandableListAdapter {
    private Context context;
    /**
     * Group position n is the key at index n. getGroupCount and every position lookup depend on
     * this list.
     */
    private List<String> groupKeys;
    /**
     * Each stored list is non-empty, so getChildrenCount can call size without a null check.
     */
    private Map<String, List<StockMovement>> childrenByGroup;
    private Map<String, EnclosingUnit> groupsByKey;
    /**
     * Used only by load to pick which enclosing units are listed.
     */
    private Long warehouseId;

    public LedgerGroupAdapter(Context context, Long warehouseId) {
        super();
        this.context = context;
        this.warehouseId = warehouseId;
        load();

    }


    // Only units that have at least one movement become groups
    private void load() {
        // One query fetches the units, then each unit costs one more query for its active
        // movements.
        List<EnclosingUnit> units = EtaDatabaseHelper.getInstance(context).findEnclosingUnitsByLocation(warehouseId);
        groupKeys = new LinkedList<String>();
        childrenByGroup = new LinkedHashMap<String, List<StockMovement>>();
        groupsByKey = new LinkedHashMap<String, EnclosingUnit>();
        for (EnclosingUnit unit : units) {
            List<StockMovement> children = EtaDatabaseHelper.getInstance(context).listActiveMovementsByUnit(unit.id);
            // A null result from the movement query is treated the same as an empty one, so that
            // unit is dropped.
            if (children != null && children.size() > 0) {
                // If two units share an identifier, the key is added to groupKeys twice while both
                // maps keep only the later unit, so both group rows show that unit and its
                // movements.
                groupKeys.add(unit.identifier);
                groupsByKey.put(unit.identifier, unit);
                childrenByGroup.put(unit.identifier, children);
            }
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Resolves the group through its key, then indexes that group's movement list by child
        // position.
        List<StockMovement> children = childrenByGroup.get(groupKeys.get(groupPosition));
        return children.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is only the position within the group, which matches hasStableIds returning
        // false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final StockMovement child = (StockMovement) getChild(groupPosition, childPosition);

        // A recycled row is reused as is, and only a missing one is inflated from
        // raktarkonyv_child.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.raktarkonyv_child, null);

        }

        // Set values for child item
        TextView line1 = (TextView) convertView.findViewById(R.id.line1);
        TextView line2 = (TextView) convertView.findViewById(R.id.line2);

        // customerCode must be the name of a ProductionOperation constant, because valueOf throws
        // for any other string. The line reads "label - formatted partNumber - itemDescription".
        line1.setText(ProductionOperation.valueOf(child.customerCode).getLabel() + " - " + AppUtils.formatStamp(child.partNumber) + " - " + child.itemDescription);
        // The project prefix is dropped when project is null, and the customer prefix when
        // customerName is null or empty. For example, with project null, customerName "" and
        // orderCode "R7", the line starts "R7 - " followed by the formatted unitPrice.
        line2.setText((child.project != null ? child.project + " - " : "") + ((child.customerName != null && !"".equals(child.customerName)) ? child.customerName + " - " : "") + child.orderCode + " - " + ViewValueUtils.formatUnitForItem(child.unitPrice, context, child
                .orderId));
        ImageView stateImg = (ImageView) convertView.findViewById(R.id.stateImg);
        // The icon depends on orderLine 1 or 2, then priority 0 or 1, then the sign of unitPrice.
        // A positive price picks a plus image and zero or negative picks a minus image. Any other
        // orderLine or priority leaves the ImageView untouched, so a reused row keeps whatever
        // image it showed before.
        switch (child.orderLine) {
            case 1:
                if (child.priority == 0) {
                    if (child.unitPrice > 0)
                        stateImg.setImageResource(R.drawable.jovahagyott_plus);
                    else
                        stateImg.setImageResource(R.drawable.jovahagyott_minus);
                }
                if (child.priority == 1) {
                    if (child.unitPrice > 0)
                        stateImg.setImageResource(R.drawable.jovahagyottz_plus);
                    else
                        stateImg.setImageResource(R.drawable.jovahagyottz_minus);
                }
                break;
            case 2:
                if (child.priority == 0) {
                    if (child.unitPrice > 0)
                        stateImg.setImageResource(R.drawable.sztorno_plus);
                    else
                        stateImg.setImageResource(R.drawable.sztorno_minus);
                }
                if (child.priority == 1) {
                    if (child.unitPrice > 0)
                        stateImg.setImageResource(R.drawable.sztornoz_plus);
                    else
                        stateImg.setImageResource(R.drawable.sztornoz_minus);
                }
                break;

        }
        return convertView;

    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Safe without a null check because load stores only keys that have a non-empty list.
        return childrenByGroup.get(groupKeys.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the identifier string rather than the unit. getGroupView casts it back to a
        // String and looks the unit up in groupsByKey.
        return groupKeys.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groupKeys.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String key = (String) getGroup(groupPosition);
        final EnclosingUnit group = groupsByKey.get(key);

        // As with child rows, an existing row is reused and only a missing one is inflated.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.raktarkonyv_group, null);
        }
        // This query runs on every bind of the group row. With no record, sum stays empty and the
        // header keeps its separators.
        ItemRecord record = EtaDatabaseHelper.getInstance(context).findFirstByEnclosingUnit(group.id);
        String sum = "";
        // The record's weight is formatted with the unit's type as the unit code.
        if ( record != null)
        sum = ViewValueUtils.formatWithUnit(record.weight, group.type);

        // Set values for group item
        TextView header = (TextView) convertView.findViewById(R.id.line);
        int rowCount = getChildrenCount(groupPosition);
        // rowCount is always at least 1 here because of the filter in load. A null type still
        // keeps both separators, e.g. key "K1", no record, 3 rows gives "K1 -  -  (3)". A non-null
        // type that names no ProcessingMode constant makes valueOf throw.
        header.setText(group.identifier + " - " + (group.type != null ? ProcessingMode.valueOf(group.type).getLabel() : "") + " - " + sum + (rowCount > 0 ? " (" + rowCount + ")" : ""));
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, so they change whenever the data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
