/*
 * Shows one reprocessing stock movement, loaded by reprocessMovementId, with its enclosing unit's
 * identifier as the title and its items listed through StockMovementAdapter. ProcessingMode,
 * parsed from batchCode, decides which parts of the layout appear. The add and remove buttons
 * change item counts in the database, rerun VolumeCalculator for the whole movement, highlight the
 * item and reload the details. Child screens are opened for result 1, and the screen refreshes
 * when they return; selectedFilter is shared by the switch menu, the adapter and every launched
 * intent.
 */
package hu.melrevel.eta.atdolgoz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.bevetelezes.CsoportosElokeszitesActivity;
import hu.melrevel.eta.bevetelezes.ItemTextFormatter;
import hu.melrevel.eta.bevetelezes.StockMovementAdapter;
import hu.melrevel.eta.model.EnclosingUnit;
import hu.melrevel.eta.model.StockItem;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.eta.util.ProductionOperation;
import hu.melrevel.eta.util.VolumeCalculator;
import hu.melrevel.eta.util.ViewValueUtils;
import hu.melrevel.module.common.AppUtils;

import java.util.List;

/**
 * Details of one processing stock movement and its items. movement, the ids, search and
 * returnToList are inherited.
 */
public class AtdolgozasKeszletmozgasDetailsActivity extends AtdolgozBaseActivity {
    
    /**
     * Built once in onCreate. The add, remove and filter handlers use it without a null check, so
     * they rely on onCreate having run.
     */
    private StockMovementAdapter adapter;

    /**
     * Null until a switch button is tapped, so the list starts unfiltered. It is also sent to
     * child screens as the fafaj extra.
     */
    private String selectedFilter;

    /**
     * Loaded once in onCreate and never reloaded. It gives the title and decides item click
     * handling.
     */
    private EnclosingUnit header;

    /**
     * Rebuilds the switch menu from the species stored for this reprocess movement and passes
     * along the current filter.
     */
    private void populateSwitchMenu() {
        List<String> data = EtaDatabaseHelper.getInstance(this).listItemSpecies(reprocessMovementId);
        ViewValueUtils.fillSwitchMenu(this, data, selectedFilter);
    }

    /**
     * keszletmozgas is the same object as movement, not a copy, so the adapter's filtered total
     * weight and count overwrite movement.unitPrice and movement.status in memory before
     * describeCount formats them. Without an adapter, the values loaded from the database are
     * shown.
     */
    private void updateLine4() {
        StockMovement keszletmozgas = movement;
        if (adapter != null) {
            keszletmozgas.unitPrice = adapter.getTotalWeight();
            keszletmozgas.status = adapter.getTotalCount();
        }
        TextView line4 = (TextView) findViewById(R.id.line4);
        line4.setText(ItemTextFormatter.describeCount(movement.batchCode, keszletmozgas));
    }

    /**
     * Reloads the movement on every call, replacing the inherited field, so totals written by
     * VolumeCalculator or a child screen appear. header must already be loaded.
     */
    private void refreshDetails() {
        final EtaDatabaseHelper etaHelper = EtaDatabaseHelper.getInstance(this);
        movement = etaHelper.loadMovementById(reprocessMovementId);

        if (null != getActionBar()) {
            getActionBar().setTitle(header.identifier);
        }

        final StringBuffer bizonylat = new StringBuffer();
        // customerCode must be null or the exact name of a ProductionOperation constant, or
        // valueOf throws IllegalArgumentException. When it is null, the text starts with " - "
        // followed by the stamp.
        if (movement.customerCode != null) {
            bizonylat.append(ProductionOperation.valueOf(movement.customerCode).getLabel());
        }
        bizonylat.append(" - ").append(AppUtils.formatStamp(movement.partNumber));

        final TextView bizonylatTV = (TextView) findViewById(R.id.bizonylat);
        bizonylatTV.setText(bizonylat.toString());

        final TextView line1tv = (TextView) findViewById(R.id.line1);
        final TextView line2tv = (TextView) findViewById(R.id.line2);
        final TextView line3tv = (TextView) findViewById(R.id.line3);
        final TextView line4tv = (TextView) findViewById(R.id.line4);
        final TextView line5tv = (TextView) findViewById(R.id.line5);
        final TextView line6tv = (TextView) findViewById(R.id.line6);

        final TextView line1Titletv = (TextView) findViewById(R.id.line1Title);
        final TextView line2Titletv = (TextView) findViewById(R.id.line2Title);
        final TextView line3Titletv = (TextView) findViewById(R.id.line3Title);
        final TextView line4Titletv = (TextView) findViewById(R.id.line4Title);
        final TextView line5Titletv = (TextView) findViewById(R.id.line5Title);
        final TextView line6Titletv = (TextView) findViewById(R.id.line6Title);

        line1Titletv.setText(getString(R.string.sz_jegy_szam));
        line2Titletv.setText(getString(R.string.naturalia));
        line3Titletv.setText(getString(R.string.meret));
        line4Titletv.setText(getString(R.string.menny));

        line1tv.setText(movement.extraSix);
        line2tv.setText(ItemTextFormatter.describeMovement(movement.batchCode, movement));
        line3tv.setText(ItemTextFormatter.hideView(movement.batchCode, movement, findViewById(R.id.line3Full)));

        if (ProcessingMode.CSOPORTOS.equals(ProcessingMode.valueOf(movement.batchCode))) {
            updateLine4();
        } else {
            line4tv.setText(ItemTextFormatter.describeCount(movement.batchCode, movement));
        }

        ItemTextFormatter.bindDetails(this, movement, line5tv, line5Titletv, findViewById(R.id.line5Part), line6tv, line6Titletv, findViewById(R.id.line6Part));

        if (movement.extraSix != null) {
            findViewById(R.id.szjegyPart).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.szjegyPart).setVisibility(View.GONE);
        }
        
    } // refreshDetails()
    
    /**
     * The tag holds the item id as a Long. The count is raised first, then the movement is
     * recalculated, so the reload in refreshDetails sees the new totals.
     */
    public void addHandler(View view) {
         Long itemId = (Long) view.getTag();
         (EtaDatabaseHelper.getInstance(this)).incrementItemDb(itemId, true);
         
         VolumeCalculator.recalcRecord(this, reprocessMovementId);
         
         this.adapter.setGreenId(itemId);
         refreshDetails();
    }

    /**
     * Refreshes on every return, whatever the requestCode, since every launch here uses 1. With
     * result 1, the list and the switch menu are also redrawn.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        refreshDetails();
        if (resultCode == 1) {
            this.adapter.notifyDataSetChanged();
            populateSwitchMenu();
            refreshDetails();
        }
    }

    /**
     * Sends no id extra, unlike a list-item click, so no existing item is named.
     */
    public void onAddKeszletmozgasTetel(View view) {
        Intent intent = new Intent(this, AtdolgozasKeszletmozgasTetelFelveteleActivity.class);
        intent.putExtra("befoglaloEgysegId", unitId);
        intent.putExtra("keszlethelyId", stockPlaceId);
        intent.putExtra("keszletmozgasId", movementId);
        intent.putExtra("atdolgozKeszletmozgasId", reprocessMovementId);
        intent.putExtra("search", search);
        intent.putExtra("fafaj", selectedFilter);
        startActivityForResult(intent, 1);
    }

	public void onBizonylatNyomtatasClick(View view) {
	}

    public void onButtonClick(View view) {
        selectedFilter = (view.getTag() != null ? view.getTag().toString() : null);
        this.adapter.setFilter(selectedFilter);
        populateSwitchMenu();
        updateLine4();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keszletmozgas_details);
        ListView listView = (ListView) findViewById(R.id.list);

        final EtaDatabaseHelper etaDatabaseHelper = EtaDatabaseHelper.getInstance(this);
        header = etaDatabaseHelper.findEnclosingUnitById(unitId);

        movement = etaDatabaseHelper.loadMovementById(reprocessMovementId);

        // CSOPORTOS shows the scroll strip and the preparation button and fills the switch menu.
        // EGYEDI keeps the default layout. Any other mode hides the movement part and the table
        // header.
        if (ProcessingMode.CSOPORTOS.equals(ProcessingMode.valueOf(movement.batchCode))) {
            findViewById(R.id.scrollElement).setVisibility(View.VISIBLE);
            findViewById(R.id.elokeszites).setVisibility(View.VISIBLE);
            populateSwitchMenu();
        } else if (!ProcessingMode.EGYEDI.equals(ProcessingMode.valueOf(movement.batchCode))) {
            findViewById(R.id.keszletmozgasPart).setVisibility(View.GONE);
            findViewById(R.id.tableHeader).setVisibility(View.GONE);
        }
        
        findViewById(R.id.nyomtatas).setVisibility(View.GONE);

        // selectedFilter is still null here. The adapter exists before refreshDetails runs, so
        // updateLine4 uses its totals.
        adapter = new StockMovementAdapter(this, reprocessMovementId, selectedFilter, ProcessingMode.valueOf(movement.batchCode));
        
        listView.setAdapter(adapter);

        // In EGYEDI mode, the count column header shows the length label and the species column
        // header is blank.
        if (ProcessingMode.EGYEDI.equals(ProcessingMode.valueOf(movement.batchCode))) {
        	((TextView)findViewById(R.id.dbTableHeader)).setText(getString(R.string.hosszusag));
        	((TextView)findViewById(R.id.fafajTableHeader)).setText("");
        }
        
        // Clicks depend on header.type, not on movement.batchCode, and header.type must name a
        // ProcessingMode constant.
        if (ProcessingMode.EGYEDI.equals(ProcessingMode.valueOf(header.type)) || ProcessingMode.CSOPORTOS.equals(ProcessingMode.valueOf(header.type))) {
            listView.setOnItemClickListener(new ListView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    StockItem item = (StockItem) adapter.getItem(position);
                    Intent intent = new Intent(AtdolgozasKeszletmozgasDetailsActivity.this, AtdolgozasKeszletmozgasTetelFelveteleActivity.class);
                    intent.putExtra("befoglaloEgysegId", unitId);
                    intent.putExtra("keszlethelyId", stockPlaceId);
                    intent.putExtra("keszletmozgasId", movementId);
                    intent.putExtra("search", search);
                    intent.putExtra("fafaj", selectedFilter);
                    intent.putExtra("atdolgozKeszletmozgasId", reprocessMovementId);
                    intent.putExtra("id", item.id);
                    startActivityForResult(intent, 1);
                }

            });
        }

        refreshDetails();
        
    } // onCreate()

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_keszletmozgas_details, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Confirming removes the whole reprocess movement and returns to the list. Cancel only closes
     * the dialog.
     */
    public void onDeleteClick(View view) {
    	new AlertDialog.Builder(this)
    	.setMessage(R.string.keszletvaltozasTorlese)
    	.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
    		
    		@Override
    		public void onClick(DialogInterface dialog, int id) {
        		EtaDatabaseHelper.getInstance(AtdolgozasKeszletmozgasDetailsActivity.this).deleteMovement(reprocessMovementId);
        		returnToList();
    		}
    	})
    	.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    		
    		@Override
    		public void onClick(DialogInterface dialog, int id) {
    			
    		}
    	})
    	.show();

    }

    public void onEditClick(View view) {
    	Intent intent = new Intent(this, AtdolgozasKeszletmozgasFelveteleActivity.class);
    	intent.putExtra("search", search);
    	intent.putExtra("keszlethelyId", stockPlaceId);
    	intent.putExtra("befoglaloEgysegId", unitId);
    	intent.putExtra("keszletmozgasId", movementId);
    	intent.putExtra("atdolgozKeszletmozgasId", reprocessMovementId);
    	startActivityForResult(intent, 1);
    }

	public void onElokeszitesClick(View view) {
		Intent intent = new Intent(this, CsoportosElokeszitesActivity.class);
		intent.putExtra("search", search);
		intent.putExtra("keszlethelyId", stockPlaceId);
		intent.putExtra("befoglaloEgysegId", unitId);
		// Unlike the other launches, keszletmozgasId carries reprocessMovementId here too.
		intent.putExtra("keszletmozgasId", reprocessMovementId);
		intent.putExtra("atdolgozKeszletmozgasId", reprocessMovementId);
    	startActivityForResult(intent, 1);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {

            case android.R.id.home:
            {
                returnToList();
                break;
            }
            // Save only returns to the list, because the add and remove handlers have already
            // written their changes.
            case R.id.action_save:
            {
                returnToList();
                break;
            }
            default: {
            	handled = super.onOptionsItemSelected(item);
            }

        }
        return handled;
    }

    /**
     * Reads the item fresh from the database. At a count of zero, the tap causes no recalculation,
     * highlight or refresh; otherwise it mirrors addHandler with a red highlight.
     */
    public void removeHandler(View view) {
        Long itemId = (Long) view.getTag();
        // Removes only while the piece count is above zero, so this button never drives it negative.
        if ((EtaDatabaseHelper.getInstance(this)).findMovementItem(itemId).count > 0) {
            (EtaDatabaseHelper.getInstance(this)).decrementItemDb(itemId, false);
            
            VolumeCalculator.recalcRecord(this, reprocessMovementId);
            
            this.adapter.setRedId(itemId);
            refreshDetails();
        }
    }
    
}
