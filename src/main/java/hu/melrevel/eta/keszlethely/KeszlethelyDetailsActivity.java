/*
 * Shows one storage location, loaded by id from the launching intent, with its enclosing units
 * grouped by processing mode through KeszlethelyExpandableAdapter, and opens the screens for unit
 * details, stock in and out, stock, the stock book and the map. Every child screen is started with
 * request code 1, and the location id and search text travel as extras both ways. onActivityResult
 * reads them back first, switches to another location if the id changed, and then acts on the
 * result code: it refreshes the list, opens a stock movement, or reopens a unit. Leaving by back
 * or up returns the search text with result code 1.
 */
package hu.melrevel.eta.keszlethely;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.befoglaloegys.BefoglaloEgysDetailsActivity;
import hu.melrevel.eta.bevetelezes.KeszletmozgasFelveteleActivity;
import hu.melrevel.eta.keszlet.KeszletActivity;
import hu.melrevel.eta.kiadas.KeszletmozgasKiadasaActivity;
import hu.melrevel.eta.map.KeszlethelyMapActivity;
import hu.melrevel.eta.model.EnclosingUnit;
import hu.melrevel.eta.model.ForestArea;
import hu.melrevel.eta.raktarkonyv.RaktarkonyvActivity;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.eta.util.ExpandableExpandHackListView;
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.eta.util.StockMovementNavigator;

public class KeszlethelyDetailsActivity extends Activity {
    /**
     * Recreated when a child hands back a different location id; otherwise its
     * notifyDataSetChanged reloads the same location's groups from the database.
     */
    private KeszlethelyExpandableAdapter adapter;

	/**
	 * Boxed Long, so it is compared with equals against keszlethely.id; a missing extra becomes 0.
	 */
	private Long keszlethelyId;
    /**
     * Passed unchanged to every child screen and returned to the caller, so the search text
     * survives the whole navigation chain.
     */
    private String search;
    /**
     * Its name is the action bar title, and its id is what unit detail screens receive as
     * keszlethelyId.
     */
    private ForestArea keszlethely;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_keszlethely_details);
        // Get the message from the intent
		keszlethelyId = getIntent().getLongExtra("keszlethelyId", 0l);
		search = getIntent().getStringExtra("search");
		
		// Loaded before the list is built because the child click listener and the title both read
		// it.
		keszlethely = EtaDatabaseHelper.getInstance(this).findLocationById(keszlethelyId);
		
		final ExpandableExpandHackListView list = (ExpandableExpandHackListView) findViewById(R.id.list);
		// The adapter loads in its constructor, so empty units of this location are already
		// deleted from the database when the screen opens.
		adapter = new KeszlethelyExpandableAdapter(this, keszlethelyId);
        list.setAdapter(adapter);
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            	// The child at that position is an EnclosingUnit from the adapter's lists; only
            	// its id is passed on.
            	EnclosingUnit details = (EnclosingUnit)adapter.getChild(groupPosition, childPosition);
            	Intent intent = new Intent(KeszlethelyDetailsActivity.this, BefoglaloEgysDetailsActivity.class);
            	intent.putExtra("befoglaloEgysegId", details.id);
        		intent.putExtra("search", search);
        		intent.putExtra("keszlethelyId", keszlethely.id);
        		KeszlethelyDetailsActivity.this.startActivityForResult(intent, 1);
        		// Returning false leaves the click unconsumed by this listener.
        		return false;
            }
        });
    	
    	// getActionBar returns null when the window has no action bar; then the up arrow and title
    	// are skipped.
    	if(getActionBar()!=null) {
	        getActionBar().setDisplayHomeAsUpEnabled(true);
	        getActionBar().setTitle(keszlethely.name);
    	}
	}

	/**
	 * The view tag must be a ProcessingMode, set on the add icon by the adapter's getGroupView.
	 * The new unit is stored before the detail screen opens, and the adapter deletes it on its
	 * next reload if isUnitEmpty reports it empty.
	 */
	public void addHandler(View v) {
        // The mode tells which group's add icon was tapped; its name becomes the new unit's type.
        ProcessingMode pm = (ProcessingMode)v.getTag();
    	
    	EnclosingUnit befoglaloEgysegDetails = new EnclosingUnit();
    	befoglaloEgysegDetails.storageLocationId = keszlethelyId;
    	befoglaloEgysegDetails.identifier = EtaDatabaseHelper.getInstance(this).nextEnclosingUnitCode(keszlethelyId);
    	befoglaloEgysegDetails.type = pm.toString();
    	befoglaloEgysegDetails.modified = 1;
    	
    	// The row exists before the detail screen opens, so that screen edits a stored unit by its
    	// returned id.
    	Long befoglaloEgysegId = EtaDatabaseHelper.getInstance(this).insertEnclosingUnit(befoglaloEgysegDetails);
    	
    	Intent intent = new Intent(this, BefoglaloEgysDetailsActivity.class);
    	intent.putExtra("befoglaloEgysegId", befoglaloEgysegId);
    	intent.putExtra("search", search);
		intent.putExtra("keszlethelyId", keszlethely.id);
		startActivityForResult(intent, 1);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every child must return a non-null Intent, because data is read for all result codes.
        // The id and search are overwritten from it, and a missing id becomes 0. When the map
        // hands back another place, that place, its title and its units are shown.
        this.keszlethelyId = data.getLongExtra("keszlethelyId", 0l);
        this.search = data.getStringExtra("search");
        // Long objects are compared by value here, since == would compare references.
        if (!keszlethelyId.equals(keszlethely.id)) {
        	keszlethely = EtaDatabaseHelper.getInstance(this).findLocationById(keszlethelyId);
        	adapter = new KeszlethelyExpandableAdapter(this, keszlethelyId);
        	((ExpandableListView) findViewById(R.id.list)).setAdapter(adapter);
        	if (getActionBar() != null) {
        		getActionBar().setTitle(keszlethely.name);
        	}
        }
        Long befoglaloEgysegId = 0l;
        Long keszletmozgasId = 0l;
        
        // Only the result code is checked; every launch in this screen uses request code 1.
        switch(resultCode){
	        // Code 1 means refresh: the adapter reloads its groups, which also drops units that
	        // became empty.
	        case 1:
	        	adapter.notifyDataSetChanged();
	        	break;
	        // Code 2: the child's unit and movement ids are opened as a stock movement of the
	        // current location; a missing id reaches the navigator as 0.
	        case 2:
	        	befoglaloEgysegId = data.getLongExtra("befoglaloEgysegId", 0l);
	    		keszletmozgasId = data.getLongExtra("keszletmozgasId", 0l);
	    		StockMovementNavigator.openStockMovementDetails(this, search, keszlethely.id, befoglaloEgysegId, keszletmozgasId);
	        	break;
	        // Code 3 reopens a unit detail screen for the returned unit id, again with request
	        // code 1 so its result comes back here.
	        case 3:
	        	befoglaloEgysegId = data.getLongExtra("befoglaloEgysegId", 0l);
	        	Intent intent = new Intent(this, BefoglaloEgysDetailsActivity.class);
	    		intent.putExtra("search", search);
	    		intent.putExtra("keszlethelyId", keszlethely.id);
	    		intent.putExtra("befoglaloEgysegId", befoglaloEgysegId);
	    		startActivityForResult(intent, 1);
	        	break;
	        // Other codes, such as RESULT_CANCELED (0), only keep the id and search text already
	        // read above.
	        default:
	        	break;
        }

	}
	
	private void finishWithResult() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("search", search);
        // Code 1 is the same value this screen treats as refresh from its own children.
        setResult(1, returnIntent);
        finish();
	}
	
	@Override
	public void onBackPressed() {
		// The result has to be set before super.onBackPressed finishes the activity, or it would
		// not be delivered.
		finishWithResult();
		super.onBackPressed();
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_keszlethely_details, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    public void onKiadasClick(View view) {
    	// The tag is the unit id that the adapter's getChildView sets on the kiadas icon.
    	Long befoglaloEgysegId = (Long)view.getTag();
    	Intent intent = new Intent(this, KeszletmozgasKiadasaActivity.class);
		intent.putExtra("search", search);
		intent.putExtra("keszlethelyId", keszlethelyId);
		intent.putExtra("befoglaloEgysegId", befoglaloEgysegId);
		// The movement id is always sent as 0 from here; StockMovementNavigator is the route that
		// passes a stored one.
		intent.putExtra("keszletmozgasId", 0l);
		startActivityForResult(intent, 1);
	}
    
    public void onBevetelClick(View view) {
    	// Same tag source as onKiadasClick, but taken from the bevetel icon.
    	Long befoglaloEgysegId = (Long)view.getTag();
    	Intent intent = new Intent(this, KeszletmozgasFelveteleActivity.class);
		intent.putExtra("search", search);
		intent.putExtra("keszlethelyId", keszlethelyId);
		intent.putExtra("befoglaloEgysegId", befoglaloEgysegId);
		intent.putExtra("keszletmozgasId", 0l);
		startActivityForResult(intent, 1);
	}
	
    public void onKeszletClick(View view) {
    	Intent intent = new Intent(this, KeszletActivity.class);
		intent.putExtra("search", search);
		intent.putExtra("keszlethelyId", keszlethelyId);
		startActivityForResult(intent, 1);
	}
    
    
    public void onRaktarkonyvClick(View view) {
    	Intent intent = new Intent(this, RaktarkonyvActivity.class);
    	intent.putExtra("keszlethelyId", keszlethelyId);
		intent.putExtra("search", search);
		startActivityForResult(intent, 1);
	}

    public void onTerkepClick(View v) {
		Intent intent = new Intent(this, KeszlethelyMapActivity.class);
		// Unlike the other screens, the map gets the id as a String under the key "id"; its result
		// still goes through onActivityResult, where a different id switches the location.
		intent.putExtra("id", Long.toString(keszlethelyId));
		intent.putExtra("search", search);
		startActivityForResult(intent, 1);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean returnValue = true;
	    switch (item.getItemId()) {
	        case android.R.id.home:
	                // Up behaves like back: it returns the search text with code 1 instead of
	                // using default parent navigation.
	                finishWithResult();
	            break;
	        default:
	            returnValue =  super.onOptionsItemSelected(item);
	    }
	    return returnValue;
	}
}
