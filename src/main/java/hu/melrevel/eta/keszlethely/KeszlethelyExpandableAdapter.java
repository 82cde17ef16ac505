/*
 * Builds an expandable list with one group per ProcessingMode value, in enum order, each listing
 * the enclosing units of one location that the database helper finds for that mode. Loading also
 * deletes units the helper reports as empty, so each load both reads and changes the database; it
 * runs in the constructor and on every notifyDataSetChanged. Group headers show the mode label and
 * unit count and tag the add icon with the mode. Child rows show the unit identifier, its first
 * item record and a status icon, and tag the in and out icons with the unit id, which the
 * activity's click handlers read.
 */
package hu.melrevel.eta.keszlethely;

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
import hu.melrevel.eta.model.ItemRecord;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.eta.util.LocationType;
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.eta.util.ViewValueUtils;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class KeszlethelyExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Holds ProcessingMode names; a group position is an index into this list.
     */
    private List<String> groups;
    /**
     * Keyed by mode name; a mode whose query returns null or nothing has no entry, while a mode
     * whose units were all empty gets an empty list.
     */
    private Map<String, List<EnclosingUnit>> childrenByGroup;
    private Long keszlethelyId;
    private Context context;
    /**
     * Loaded once; its editable flag and type decide whether the add, in and out icons are shown.
     */
    private ForestArea keszlethely;

	public KeszlethelyExpandableAdapter(Context context, Long keszlethelyId) {
		super();
		this.keszlethelyId = keszlethelyId;
		this.context = context;
		keszlethely = EtaDatabaseHelper.getInstance(context).findLocationById(keszlethelyId);
		loadGroups();
	}
	
	private void loadGroups() {
		// Both collections are rebuilt from scratch, so units deleted elsewhere disappear on
		// reload.
		childrenByGroup = new LinkedHashMap<String, List<EnclosingUnit>>();
		
		groups = new LinkedList<String>();
		for(ProcessingMode processingMode:ProcessingMode.values()) {

			groups.add(processingMode.toString());
			
			List<EnclosingUnit> befoglaloEgysegekDetails = EtaDatabaseHelper.getInstance(context).findEnclosingUnitsWithMovements(keszlethelyId, processingMode);
			
			List<EnclosingUnit> befoglaloEgysegekDetailsWithValue = new LinkedList<EnclosingUnit>();
			if(befoglaloEgysegekDetails != null && befoglaloEgysegekDetails.size()>0) {
				// Empty units are removed from the database instead of being listed
				for(final EnclosingUnit befoglaloEgys: befoglaloEgysegekDetails) {
					// For example, if three units are found and one is empty, that one is deleted
					// and the group lists two.
					if(EtaDatabaseHelper.getInstance(context).isUnitEmpty(befoglaloEgys.id))
						EtaDatabaseHelper.getInstance(context).deleteEnclosingUnit(befoglaloEgys.id);
					else
						befoglaloEgysegekDetailsWithValue.add(befoglaloEgys);
				}
				childrenByGroup.put(processingMode.toString(), befoglaloEgysegekDetailsWithValue);
			}
		}
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Relies on positions below getChildrenCount, which is 0 for modes without an entry.
		return childrenByGroup.get(groups.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Positions serve as ids, which is why hasStableIds reports false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		EnclosingUnit details = (EnclosingUnit) getChild(groupPosition, childPosition);
	    if (convertView == null) {
	            LayoutInflater inflater = (LayoutInflater) context
	                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = inflater.inflate(R.layout.keszlethely_details_item, null);
	    }
	    
	    TextView line1 = (TextView) convertView.findViewById(R.id.line1);
	    line1.setText(details.identifier);
	    TextView line2 = (TextView) convertView.findViewById(R.id.line2);
	    // One database query per bound row.
	    ItemRecord stock = EtaDatabaseHelper.getInstance(context).findFirstByEnclosingUnit(details.id);
	    if(stock != null) {
	    	// For code "A1" and label "Oak" this reads "A1 - Oak - " plus the weight formatted for
	    	// the unit's type; a null or empty code drops the "A1 - " prefix.
	    	line2.setText((stock.code==null||"".equals(stock.code)?"":stock.code+" - ") + stock.label + " - " + ViewValueUtils.formatWithUnit(stock.weight, details.type));
	    	line2.setVisibility(View.VISIBLE);
	    }
	    else
	    	line2.setVisibility(View.GONE);
	    
	    ImageView kmState = (ImageView) convertView.findViewById(R.id.kmState);
	    // Status 0 shows the kitoltesalatt icon; any other value shows jovahagyott.
	    switch(details.status) {
	    case 0:
	    	kmState.setImageResource(R.drawable.kitoltesalatt);
	    	break;
	    default:
	    	kmState.setImageResource(R.drawable.jovahagyott);
	    	break;
	    }
	    // onBevetelClick and onKiadasClick read the unit id from these icons' tags. Like the add
	    // icon they are hidden for non-editable areas and for STR.
	    boolean readOnly = !keszlethely.isEditable() || LocationType.STR.equals(LocationType.valueOf(keszlethely.type));
	    View bevetel = convertView.findViewById(R.id.bevetel);
	    bevetel.setTag(details.id);
	    bevetel.setVisibility(readOnly ? View.GONE : View.VISIBLE);
	    View kiadas = convertView.findViewById(R.id.kiadas);
	    kiadas.setTag(details.id);
	    kiadas.setVisibility(readOnly ? View.GONE : View.VISIBLE);
	    
	    return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A missing map entry counts as 0 children.
		return (childrenByGroup.get(groups.get(groupPosition))!=null)?childrenByGroup.get(groups.get(groupPosition)).size():0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String group = (String) getGroup(groupPosition);
	    if (convertView == null) {
	            LayoutInflater inflater = (LayoutInflater) context
	                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = inflater.inflate(R.layout.keszlethely_details_group, null);
	    }
	    TextView item = (TextView) convertView.findViewById(R.id.group);
	    item.setTypeface(null, Typeface.BOLD);
		
		int count = getChildrenCount(groupPosition);
		
		// With two units this shows the label plus " (2)"; with none, only the label. The group
		// string is always a ProcessingMode name, so valueOf finds it.
		item.setText(ProcessingMode.valueOf(group).getLabel() + (count>0?(" ("+count+")"):""));
	    ImageView addImageView = (ImageView) convertView.findViewById(R.id.add);
		if(!keszlethely.isEditable() ||  LocationType.STR.equals(LocationType.valueOf(keszlethely.type)))
			addImageView.setVisibility(View.GONE);
		else
			addImageView.setTag(ProcessingMode.valueOf(group));

	    return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions that change when groups reload.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Selectable children are what make the activity's onChildClick fire.
		return true;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Reloading before the super call means observers read the new groups; this also deletes
		// empty units on every refresh.
		loadGroups();
		super.notifyDataSetChanged();
	}
}
