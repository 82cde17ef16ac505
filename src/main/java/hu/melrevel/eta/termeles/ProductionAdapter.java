/*
 * Shows a read-only production report as an expandable list. load, called from the constructor,
 * takes the group names from getOriginList and buckets every coordinate from getProductionReport
 * by its code. Group and child views resolve a position through groupNames and then itemsByGroup.
 * If a name appears twice in groupNames, both groups show the same bucket.
 */
package hu.melrevel.eta.termeles;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.model.Coordinate;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.eta.util.ViewValueUtils;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Groups are the names from getOriginList, and children are coordinates grouped by their code. A
 * group name with no coordinates shows zero children. A coordinate whose code matches no group
 * name is never shown.
 */
public class ProductionAdapter extends BaseExpandableListAdapter {
    private Context context;
    private List<String> groupNames;
    /**
     * Keys are coordinate codes, so the map can also hold buckets for codes that are not among the
     * group names.
     */
    private Map<String, List<Coordinate>> itemsByGroup;

    public ProductionAdapter(Context context) {
        super();
        this.context = context;
        load();
    }

    private void load() {
        groupNames = EtaDatabaseHelper.getInstance(context).getOriginList();
        itemsByGroup = new LinkedHashMap<String, List<Coordinate>>();
        // Within a group, children keep the order in which getProductionReport returns them.
        for (Coordinate c : EtaDatabaseHelper.getInstance(context).getProductionReport()) {
            // For example, codes A, B, A in report order give A: [first, third] and B: [second].
            if (itemsByGroup.containsKey(c.code))
                itemsByGroup.get(c.code).add(c);
            else {
                List<Coordinate> coordinates = new LinkedList<Coordinate>();
                coordinates.add(c);
                itemsByGroup.put(c.code, coordinates);
            }

        }
    }


    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Reached only for child positions below getChildrenCount, so a group without a bucket,
        // whose count is 0, does not get here.
        List<Coordinate> children = itemsByGroup.get(groupNames.get(groupPosition));
        return children.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is the position within the group, which matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final Coordinate child = (Coordinate) getChild(groupPosition, childPosition);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.termeles_child, null);

        }

        // Set values for child item
        TextView line1 = (TextView) convertView.findViewById(R.id.line1);

        // Weight is always formatted with the fixed unit code "EGYEDI".
        line1.setText(child.name + " - " + ViewValueUtils.formatWithUnit(child.weight, "EGYEDI"));

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group name with no bucket in the map counts as 0 children instead of failing on null.
        return itemsByGroup.get(groupNames.get(groupPosition))!= null?itemsByGroup.get(groupNames.get(groupPosition)).size():0;
    }

    @Override
    public Object getGroup(int groupPosition) {

        // Returns the plain name, which getGroupView casts back to a String.
        return groupNames.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groupNames.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String group = (String) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.termeles_group, null);
        }

        // Set values for group item
        TextView header = (TextView) convertView.findViewById(R.id.group);
        // Bold is set on every bind, so reused rows are bold as well.
        header.setTypeface(null, Typeface.BOLD);
        header.setText(group);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows cannot be selected, which fits the report being read-only.
        return false;
    }
}
