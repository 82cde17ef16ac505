/*
 * Holds the forest areas shown in the main list. Each load method replaces the whole list with a
 * database query result and refreshes the view. The overridden notifyDataSetChanged also
 * broadcasts a capped count label, so every reload updates any receiver of that action.
 */
package hu.melrevel.eta.main;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.model.ForestArea;
import hu.melrevel.eta.util.EtaDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class RecordAdapter extends BaseAdapter {

	Context context;
	/**
	 * Starts empty, so the list shows nothing and no count is broadcast until a load method runs.
	 */
	private List<ForestArea> items = new ArrayList<ForestArea>();

	public RecordAdapter(Context context) {
		super();
		this.context = context;
	}

	public void loadAll() {
		// Passes null for both filters of the same query that loadByName and loadFiltered use.
		this.items = EtaDatabaseHelper.getInstance(this.context).searchLocations(null, null);
		this.notifyDataSetChanged();
	}

	public void loadByLocation(Double latitude, Double longitude) {
		this.items = EtaDatabaseHelper.getInstance(this.context).findNearbyLocations(latitude, longitude);
		this.notifyDataSetChanged();
	}

	public void loadByName(String name) {
		this.items = EtaDatabaseHelper.getInstance(this.context).searchLocations(name, null);
		this.notifyDataSetChanged();
	}
	
	public void loadFiltered(String search, String organisation) {
		this.items = EtaDatabaseHelper.getInstance(this.context).searchLocations(search, organisation);
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ForestArea record = (ForestArea) this.getItem(position);
		// Looked up on every bind, which means one database query per shown row. Rows with stock
		// get the green background and others get the middle color.
		boolean exists = EtaDatabaseHelper.getInstance(this.context).existsStockByLocation(record.id);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.grid_item, null);
		}
		if(exists) {
			convertView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.green));
		} else {
			convertView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.middle));
		}
		((TextView) convertView.findViewById(R.id.line1)).setText(record.name);
		((TextView) convertView.findViewById(R.id.line2)).setText(record.identifier);
		return convertView;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Sizes under 100 give the exact number, so 42 gives "42 db"; 100 or more gives "100+ db".
		String count = this.items.size() < 100 ? Integer.toString(this.items.size()) + " db" : "100+ db";
		// Sent as a broadcast after the adapter's observers have been notified.
		Intent intent = new Intent("android.intent.action.refreshCount").putExtra("count", count);
		context.sendBroadcast(intent);
	}
}
