/*
 * Shows a stock unit's stock movements in an expandable list, with one group for each
 * ProductionOperation constant and the movements of that operation as its children. The
 * constructor loads the stock place, the unit and the grouped movements from EtaDatabaseHelper.
 * getGroupView and getChildView turn that data into rows. Group rows show a label with a count and
 * at most one action icon, chosen from the operation, the stock place's editability and type, and
 * the unit's type. Child rows show two text lines and a status icon. notifyDataSetChanged queries
 * the database again, so callers refresh the list through it.
 */
package hu.melrevel.eta.befoglaloegys;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.model.EnclosingUnit;
import hu.melrevel.eta.model.ForestArea;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.eta.util.LocationType;
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.eta.util.ProductionOperation;
import hu.melrevel.eta.util.ViewValueUtils;
import hu.melrevel.module.common.AppUtils;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Befoglalo egyseg keszletmozgasait muveletenkent csoportositva megjelenito adapter
 */
public class UnitDetailsAdapter extends BaseExpandableListAdapter {
    private Context context;
    /**
     * Group keys in display order. Every ProductionOperation constant gets a key, even when it has
     * no movements.
     */
    private List<String> groupNames;
    /**
     * Movements by group key. Only operations with at least one movement get an entry, so a lookup
     * for an empty group returns null.
     */
    private Map<String, List<StockMovement>> childrenByGroup;
    private Long unitId;
    /**
     * The stock place and unit are loaded once here. notifyDataSetChanged does not reload them, so
     * the icon rules in getGroupView always use the values from construction time.
     */
    private ForestArea keszlethely;
    private EnclosingUnit unit;

    public UnitDetailsAdapter(Context context, Long unitId, Long keszlethelyId) {
        this.context = context;
        this.unitId = unitId;
        keszlethely = EtaDatabaseHelper.getInstance(context).findLocationById(keszlethelyId);
        unit = EtaDatabaseHelper.getInstance(context).findEnclosingUnitById(unitId);
        loadGroups();
    }

    /**
     * Rebuilds both collections from scratch, with one database query per operation. Iterating
     * values() into a LinkedList and a LinkedHashMap keeps the enum declaration order, and that
     * order is the on-screen group order.
     */
    private void loadGroups() {
        childrenByGroup = new LinkedHashMap<>();
        groupNames = new LinkedList<>();
        for (ProductionOperation operation : ProductionOperation.values()) {
            groupNames.add(operation.toString());
            List<StockMovement> movements = EtaDatabaseHelper.getInstance(context).listMovementsByUnitAndType(unitId, operation);
            if (movements!=null && movements.size()>0){
                childrenByGroup.put(operation.toString(), movements);
            }
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Group position maps to a key through groupNames, then to the movement list in
        // childrenByGroup. The list only holds groups that have entries there.
        return childrenByGroup.get(groupNames.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which is why hasStableIds reports false.
        return (long) childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        StockMovement child = (StockMovement) getChild(groupPosition, childPosition);
        // A recycled row is reused as it is, so every field and icon below must be set again for
        // the new child.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.befoglalo_details_child, null);
        }

        TextView fafaj = (TextView) convertView.findViewById(R.id.fafaj);
        TextView mennyiseg = (TextView) convertView.findViewById(R.id.mennyiseg);

        // First line: the formatted part number, followed by " - description" only when a
        // description is present.
        fafaj.setText(AppUtils.formatStamp(child.partNumber) + (child.itemDescription!=null?" - "+child.itemDescription:""));
        // Second line: project, then customer name, then order code and the formatted unit price.
        // Project and customer are skipped when null, and the customer also when empty. For
        // example, project "P", customer "" and order code "K1" give "P - K1 - " followed by the
        // formatted price.
        mennyiseg.setText((child.project!=null?child.project+" - ":"") +
                ((child.customerName!=null && !"".equals(child.customerName))?child.customerName+" - ":"") +
                child.orderCode+" - "+ViewValueUtils.formatUnitForItem(child.unitPrice, context, child.orderId));

        ImageView megrendeles = (ImageView) convertView.findViewById(R.id.stateImg);

        // The status icon depends on three things: orderLine (0, 1, or 2 and 3 alike), priority (0
        // or 1), and the sign of unitPrice. The plus variant is used only for a price above zero,
        // so a price of exactly zero gets the minus icon.
        switch (child.orderLine) {
            case 0:
                if (child.priority.intValue()==0){
                    if(child.unitPrice > 0) megrendeles.setImageResource(R.drawable.kitoltesalatt_plus);
                    else megrendeles.setImageResource(R.drawable.kitoltesalatt_minus);
                }
                if (child.priority.intValue()==1){
                    if(child.unitPrice > 0) megrendeles.setImageResource(R.drawable.kitoltesalattz_plus);
                    else megrendeles.setImageResource(R.drawable.kitoltesalattz_minus);
                }
                break;
            case 1:
                if (child.priority.intValue()==0){
                    if(child.unitPrice > 0) megrendeles.setImageResource(R.drawable.jovahagyott_plus);
                    else megrendeles.setImageResource(R.drawable.jovahagyott_minus);
                }
                if (child.priority.intValue()==1){
                    if(child.unitPrice > 0) megrendeles.setImageResource(R.drawable.jovahagyottz_plus);
                    else megrendeles.setImageResource(R.drawable.jovahagyottz_minus);
                }
                break;
            case 2:
            case 3:
                if (child.priority.intValue()==0){
                    if(child.unitPrice > 0) megrendeles.setImageResource(R.drawable.sztorno_plus);
                    else megrendeles.setImageResource(R.drawable.sztorno_minus);
                }
                if (child.priority.intValue()==1){
                    if(child.unitPrice > 0) megrendeles.setImageResource(R.drawable.sztornoz_plus);
                    else megrendeles.setImageResource(R.drawable.sztornoz_minus);
                }
                break;
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition ) {
        // Returns 0 for operations with no movements, because loadGroups never stores an entry for
        // them.
        return childrenByGroup.get(groupNames.get(groupPosition)) != null ? childrenByGroup.get(groupNames.get(groupPosition)).size() : 0;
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
        return (long)groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String groupName = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.befoglalo_details_group, null);
        }
        TextView group = (TextView) convertView.findViewById(R.id.group);
        group.setTypeface(null, Typeface.BOLD);
        // The count comes from childrenByGroup, so for example 3 movements give the label followed
        // by " (3)". Empty groups show the bare label.
        int count = getChildrenCount(groupPosition);
        // valueOf turns the group key back into its operation, so the key built in loadGroups must
        // match a constant name.
        group.setText(ProductionOperation.valueOf(groupName).getLabel() + ((count>0)?" ("+count+")":""));

        ImageView bevetel = (ImageView) convertView.findViewById(R.id.bevetel);
        ImageView kiadas = (ImageView) convertView.findViewById(R.id.kiadas);
        ImageView atminosites = (ImageView) convertView.findViewById(R.id.atminosites);
        ImageView atdolgozas = (ImageView) convertView.findViewById(R.id.atdolgozas);
        ImageView atszallitas = (ImageView) convertView.findViewById(R.id.atszallitas);

        // Action icons appear only for editable stock places, at most the one matching the group's
        // operation. Every icon's visibility is set in each branch because recycled views keep the
        // previous state.
        if (keszlethely.isEditable()) {
            switch (ProductionOperation.valueOf(groupName)){
                case TERMELESBEVETELEZES:
                    bevetel.setVisibility(View.VISIBLE);kiadas.setVisibility(View.GONE);
                    atminosites.setVisibility(View.GONE);atdolgozas.setVisibility(View.GONE);atszallitas.setVisibility(View.GONE);break;
                case TERMELESKIADAS:
                    kiadas.setVisibility(View.VISIBLE);bevetel.setVisibility(View.GONE);
                    atminosites.setVisibility(View.GONE);atdolgozas.setVisibility(View.GONE);atszallitas.setVisibility(View.GONE);break;
                case TERMELESATMINOSITES:
                    kiadas.setVisibility(View.GONE);bevetel.setVisibility(View.GONE);
                    atminosites.setVisibility(View.VISIBLE);atdolgozas.setVisibility(View.GONE);atszallitas.setVisibility(View.GONE);break;
                case TERMELESATDOLGOZAS:
                    kiadas.setVisibility(View.GONE);bevetel.setVisibility(View.GONE);
                    atminosites.setVisibility(View.GONE);
                    // Within the processing group, the processing icon is hidden for units whose
                    // type parses to APRITEK. unit.type must be a valid ProcessingMode name for
                    // valueOf to succeed.
                    if (ProcessingMode.APRITEK.equals(ProcessingMode.valueOf(unit.type))) {
                        atdolgozas.setVisibility(View.GONE);
                    }else{
                        atdolgozas.setVisibility(View.VISIBLE);
                    }
                    atszallitas.setVisibility(View.GONE);break;
                case TERMELESATSZALLITAS:
                    kiadas.setVisibility(View.GONE);bevetel.setVisibility(View.GONE);
                    atminosites.setVisibility(View.GONE);atdolgozas.setVisibility(View.GONE);atszallitas.setVisibility(View.VISIBLE);break;
                default:
                    kiadas.setVisibility(View.GONE);bevetel.setVisibility(View.GONE);
                    atminosites.setVisibility(View.GONE);atdolgozas.setVisibility(View.GONE);atszallitas.setVisibility(View.GONE);break;
            }

            // STR-type stock places then hide four of the icons, whatever the group. The only one
            // left possible is the transfer icon in the TERMELESATSZALLITAS group.
            if (LocationType.STR.equals(LocationType.valueOf(keszlethely.type))) {
                kiadas.setVisibility(View.GONE);
                bevetel.setVisibility(View.GONE);
                atminosites.setVisibility(View.GONE);
                atdolgozas.setVisibility(View.GONE);
            }
        }else{
            // Non-editable stock places show no action icons at all.
            kiadas.setVisibility(View.GONE);bevetel.setVisibility(View.GONE);
            atminosites.setVisibility(View.GONE);atdolgozas.setVisibility(View.GONE);atszallitas.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions that change whenever the group or child lists change, so they cannot
        // be stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void notifyDataSetChanged() {
        // Reloads from the database before notifying, so observers redraw with current movements
        // instead of the lists captured at construction.
        loadGroups();
        super.notifyDataSetChanged();
    }
}
