package hu.melrevel.eta.atdolgoz;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.eta.util.ViewValueUtils;
import hu.melrevel.module.common.AppUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * Groups of one reprocessing: group 0 is the source (the parent movement itself), then one group
 * per processing mode with the output movements of that mode.
 */
public class AtdolgozGroupAdapter extends BaseExpandableListAdapter {
    private Context context;
    private Long movementId;
    private List<String> groupNames;
    private List<List<StockMovement>> children;

    public AtdolgozGroupAdapter(Context context, Long movementId) {
        this.context = context;
        this.movementId = movementId;
        loadGroups();
    }

    private void loadGroups() {
        groupNames = new LinkedList<>();
        children = new LinkedList<>();
        groupNames.add(context.getString(R.string.atdolgozas_forras));
        List<StockMovement> source = new LinkedList<>();
        source.add(EtaDatabaseHelper.getInstance(context).loadMovementById(movementId));
        children.add(source);
        for (ProcessingMode mode : ProcessingMode.values()) {
            groupNames.add(mode.getLabel());
            children.add(EtaDatabaseHelper.getInstance(context).listMovementsByMovementAndUnitType(movementId, mode));
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return (long) childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        StockMovement child = (StockMovement) getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.befoglalo_details_child, null);
        }
        TextView fafaj = (TextView) convertView.findViewById(R.id.fafaj);
        TextView mennyiseg = (TextView) convertView.findViewById(R.id.mennyiseg);
        fafaj.setText(AppUtils.formatStamp(child.partNumber) + (child.customerName != null ? " - " + child.customerName : ""));
        // The source movement has no mode of its own; its amount is shown with the unit's mode.
        mennyiseg.setText((child.orderCode != null ? child.orderCode + " - " : "") + (child.batchCode != null
                ? ViewValueUtils.formatWithUnit(child.unitPrice, child.batchCode)
                : ViewValueUtils.formatUnitForItem(child.unitPrice, context, child.orderId)));
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupNames.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groupNames.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return (long) groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.atdolgoz_group, null);
        }
        TextView group = (TextView) convertView.findViewById(R.id.group);
        group.setTypeface(null, Typeface.BOLD);
        int count = getChildrenCount(groupPosition);
        group.setText(getGroup(groupPosition) + ((count > 0 && groupPosition > 0) ? " (" + count + ")" : ""));
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void notifyDataSetChanged() {
        // Reload from the database before notifying, so new or deleted outputs show.
        loadGroups();
        super.notifyDataSetChanged();
    }
}
