/*
 * Groups stock for one filter, an enclosing unit, a stock location or an organisation, into titled
 * groups with their matching rows. loadGroups asks the database for summary records of that
 * filter, builds a title from each record's code, label and formatted weight, and fetches each
 * group's children with findViewItems using the same filter plus the record's code, label and
 * name. Titles are kept in a list for positions and as keys of an insertion-ordered map for
 * children. The overridden notifyDataSetChanged reruns loadGroups, so every refresh re-reads the
 * database.
 */
package hu.melrevel.eta.keszlet;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.model.ItemRecord;
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.eta.util.ViewValueUtils;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.eta.util.VolumeCalculator;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class KeszletExpandableAdapter extends BaseExpandableListAdapter {
    /**
     * Keyed by group title; two summaries producing the same title share one entry, the later put
     * replacing the earlier list while the title appears twice in groupTitles.
     */
    private Map<String, List<ItemRecord>> childrenByGroup;
    private Context context;
    /**
     * Indexes into this list are the group positions the list view passes in.
     */
    private List<String> groupTitles;
    private ViewMode mode;
    private Long befoglaloEgysegId;
    private Long keszlethelyId;
    private String organisation;

    /**
     * The first non-null argument decides the mode. The other two fields stay null and are passed
     * as null filters to findViewItems.
     */
    public KeszletExpandableAdapter(Context context,
                                    Long befoglaloEgysegId, Long keszlethelyId, String organisation) {
        super();
        this.context = context;
        if (befoglaloEgysegId != null) {
            mode = ViewMode.BEFOGLALOEGYS;
            this.befoglaloEgysegId = befoglaloEgysegId;
        } else if (keszlethelyId != null) {
            mode = ViewMode.KESZLETHELY;
            this.keszlethelyId = keszlethelyId;
        } else if (organisation != null) {
            mode = ViewMode.ORGANISATION;
            this.organisation = organisation;
        }
        // Groups are loaded here, so the database is queried as soon as the adapter is built,
        // before it is attached to a view.
        loadGroups();

    }

    /**
     * Replaces both collections rather than clearing them, so each reload starts empty. The three
     * branches differ only in which summary query supplies the group records.
     */
    private void loadGroups() {
        childrenByGroup = new LinkedHashMap<>();
        groupTitles = new LinkedList<>();
        switch (mode) {
            case BEFOGLALOEGYS:
                for (ItemRecord item : EtaDatabaseHelper
                        .getInstance(context).findAllByEnclosingUnit(befoglaloEgysegId)) {
                    // Example: code A1 and label X give a title starting "A1 - X ", followed by
                    // the weight formatted with the record's name; a null or empty code drops the
                    // prefix, giving "X " and the weight.
                    String s = (item.code == null || "".equals(item.code)) ? "" : item.code + " - ";
                    String val = s + item.label + " " + ViewValueUtils.formatWithUnit(item.weight, item.name);
                    groupTitles.add(val);
                    // One findViewItems query runs per group, adding the record's code, label and
                    // name to the adapter's filter.
                    childrenByGroup.put(val, EtaDatabaseHelper
                            .getInstance(context).findViewItems(befoglaloEgysegId, keszlethelyId, organisation, item.code, item.label, item.name));
                }
                break;
            case KESZLETHELY:
                for (ItemRecord item : EtaDatabaseHelper
                        .getInstance(context).listStockByLocation(keszlethelyId)) {
                    String s = (item.code == null || "".equals(item.code)) ? "" : item.code + " - ";
                    String val = s + item.label + " " + ViewValueUtils.formatWithUnit(item.weight, item.name);
                    groupTitles.add(val);
                    childrenByGroup.put(val, EtaDatabaseHelper
                            .getInstance(context).findViewItems(befoglaloEgysegId, keszlethelyId, organisation, item.code, item.label, item.name));
                }
                break;
            case ORGANISATION:
                for (ItemRecord item : EtaDatabaseHelper
                        .getInstance(context).listStockByOrganisation(organisation)) {
                    String s = (item.code == null || "".equals(item.code)) ? "" : item.code + " - ";
                    String val = s + item.label + " " + ViewValueUtils.formatWithUnit(item.weight, item.name);
                    groupTitles.add(val);
                    childrenByGroup.put(val, EtaDatabaseHelper
                            .getInstance(context).findViewItems(befoglaloEgysegId, keszlethelyId, organisation, item.code, item.label, item.name));
                }
                break;
        }

    }

    public ViewMode getMode() {
        return mode;
    }

    @Override
    public Object getChild(final int groupPosition, final int childPosition) {
        // Resolves the position to a title, then the title to its child list, so duplicate titles
        // both return the list stored last.
        return childrenByGroup.get(this.groupTitles.get(groupPosition))
                .get(childPosition);
    }

    @Override
    public long getChildId(final int groupPosition, final int childPosition) {
        // Ids are positions and hasStableIds is false, so nothing is matched by id across reloads.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition,
                             final int childPosition, final boolean isLastChild, View convertView,
                             final ViewGroup parent) {
        final ItemRecord item = (ItemRecord) getChild(
                groupPosition, childPosition);

        if (convertView == null) {
            final LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.keszlet_child, null);
        }

        TextView el1 = (TextView) convertView.findViewById(R.id.line1);
        TextView el2 = (TextView) convertView.findViewById(R.id.line2);
        TextView el3 = (TextView) convertView.findViewById(R.id.line3);
        // item.name holds a ProcessingMode constant name; valueOf on it drives both the label here
        // and the branch below, and throws IllegalArgumentException for any other text.
        el1.setText(item.description + " - " + ProcessingMode.valueOf(item.name).getLabel());
        el2.setText(item.code + " - " + item.label + " - " + ViewValueUtils.formatWithUnit(item.weight, item.name));
        // SARANG and APRITEK show the two counts and a third size computed by VolumeCalculator,
        // the batch variant needing the context; CSOPORTOS and EGYEDI show quantity, note, count
        // and total.
        switch (ProcessingMode.valueOf(item.name)) {
            case SARANG:
                el3.setText(item.minCount + " x " + item.maxCount + " x " + VolumeCalculator.calcCountForBatch(context, item) + " cm");
                break;
            case APRITEK:
                el3.setText(item.minCount + " x " + item.maxCount + " x " + VolumeCalculator.calcCountSimple(item) + " cm");
                break;
            case CSOPORTOS:
            case EGYEDI:
                el3.setText(item.quantity + " cm - " + item.note + " - " + item.count + " cm - " + item.total + " db");
                break;
        }
        ImageView details = ((ImageView) convertView.findViewById(R.id.details));
        // The details icon hands its row to onDetailsClick, which opens only CSOPORTOS units.
        details.setVisibility(ProcessingMode.CSOPORTOS.equals(ProcessingMode.valueOf(item.name)) ? View.VISIBLE : View.INVISIBLE);
        // onDetailsClick in KeszletActivity reads this tag back as the row's ItemRecord; it is set
        // even while the icon is hidden.
        details.setTag(item);
        return convertView;
    }

    @Override
    public int getChildrenCount(final int groupPosition) {
        // A title with no list in the map counts as zero children, which also leaves the count off
        // the group header.
        return childrenByGroup.get(this.groupTitles.get(groupPosition)) != null ?
                this.childrenByGroup.get(this.groupTitles.get(groupPosition)).size() : 0;
    }

    @Override
    public Object getGroup(final int groupPosition) {
        return this.groupTitles.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groupTitles.size();
    }

    @Override
    public long getGroupId(final int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded,
                             View convertView, final ViewGroup parent) {
        final String title = (String) getGroup(groupPosition);
        if (convertView == null) {
            final LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.keszlet_group, null);
        }

        final TextView group = (TextView) convertView.findViewById(R.id.group);
        group.setTypeface(null, Typeface.BOLD);
        int count = getChildrenCount(groupPosition);
        // Example: a group titled T with 4 children shows "T (4)"; with no children just "T".
        group.setText(title + (count > 0 ? " (" + count + ")" : ""));
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(final int groupPosition,
                                     final int childPosition) {
        return true;
    }

    /**
     * Reloading before calling super makes the list redraw from freshly queried data;
     * KeszletActivity calls this after a child screen returns.
     */
    @Override
    public void notifyDataSetChanged() {
        loadGroups();
        super.notifyDataSetChanged();
    }

    /**
     * One value per filter the constructor accepts; KeszletActivity reads it to decide whether
     * child taps open details.
     */
    public enum ViewMode {
        BEFOGLALOEGYS, KESZLETHELY, ORGANISATION
    }
}
