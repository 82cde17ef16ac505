/*
 * Shows stock as an expandable list filtered by an enclosing unit id, a stock location id or, when
 * both ids are 0, an organisation code from the search string, all read from the launching intent.
 * onCreate picks the filter, titles the action bar from the matching record and builds the
 * adapter. Child taps and the details icon start the two detail screens for result with request
 * code 1. When the screen closes by back or home, the search string and both ids go back to the
 * caller with result code 1.
 */
package hu.melrevel.eta.keszlet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.model.EnclosingUnit;
import hu.melrevel.eta.model.ForestArea;
import hu.melrevel.eta.model.ItemRecord;
import hu.melrevel.eta.model.Organisation;
import hu.melrevel.eta.befoglaloegys.BefoglaloEgysDetailsActivity;
import hu.melrevel.eta.util.ExpandableExpandHackListView;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.eta.util.ProcessingMode;

public class KeszletActivity extends Activity {
    /**
     * 0 means unset; both come from the launching intent, and onActivityResult may replace them
     * before they are returned.
     */
    protected Long keszlethelyId;
    protected Long befoglaloEgysegId;
    private String search;
    private KeszletExpandableAdapter adapter;

    /**
     * Back and the home arrow both end here, so the caller gets the search string and ids on
     * either path.
     */
    private void returnResult() {
        final Intent data = new Intent();
        data.putExtra("search", search);
        data.putExtra("befoglaloEgysegId", befoglaloEgysegId);
        data.putExtra("keszlethelyId", keszlethelyId);
        setResult(1, data);
        finish();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        search = data.getStringExtra("search");
        switch (resultCode) {
            case 1:
                befoglaloEgysegId = data.getLongExtra("befoglaloEgysegId", 0L);
                keszlethelyId = data.getLongExtra("keszlethelyId", 0L);
                // The adapter's notifyDataSetChanged re-queries all groups before redrawing, so
                // changes made in the child screen appear. The adapter keeps the filter it was
                // built with; the ids read above only change what this screen returns.
                adapter.notifyDataSetChanged();

            default:
                break;
        }

    }

    @Override
    public void onBackPressed() {
        returnResult();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keszlet);
        String title = "";
        search = getIntent().getStringExtra("search");
        befoglaloEgysegId = getIntent().getLongExtra(
                "befoglaloEgysegId", 0L);
        keszlethelyId = getIntent().getLongExtra("keszlethelyId", 0L);
        final ExpandableExpandHackListView listView = (ExpandableExpandHackListView) findViewById(R.id.keszletList);
        // The enclosing unit id takes precedence over the location id; the organisation filter is
        // used only when both are 0. A record that is not found leaves the title empty.
        if (!befoglaloEgysegId.equals(0L)) {
            final EnclosingUnit unit = EtaDatabaseHelper.getInstance(this)
                    .findEnclosingUnitById(befoglaloEgysegId);
            if (unit != null) {
                title = unit.identifier;
            }
            adapter = new KeszletExpandableAdapter(this, befoglaloEgysegId, null, null);
        } else if (!keszlethelyId.equals(0L)) {
            final ForestArea area = EtaDatabaseHelper.getInstance(this)
                    .findLocationById(keszlethelyId);
            if (area != null) {
                title = area.name;
            }
            adapter = new KeszletExpandableAdapter(this, null, keszlethelyId, null);
        } else {
            // the search string carries the organisation as its second '&'-separated part
            final String[] parts = search.split("&");
            // A literal "null" segment means no organisation: "x&ABC" gives code ABC and a title
            // lookup, while "x&null" gives null and no lookup.
            String organisationName = "null".equals(parts[1]) ? null : parts[1];
            Organisation organisation = null;
            if (organisationName != null) {
                organisation = EtaDatabaseHelper.getInstance(this).findOrganisationByCode(organisationName);
            }
            if (organisation != null) {
                title = organisation.name;
            }
            adapter = new KeszletExpandableAdapter(this, null, null, organisationName);
        }
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(final ExpandableListView expandableListView, final View view, final int groupPosition, final int childPosition, final long l) {
                final ItemRecord child = (ItemRecord) adapter.getChild(groupPosition, childPosition);
                // In BEFOGLALOEGYS mode the list already comes from a single enclosing unit, so
                // child taps open nothing; otherwise the row's groupId and subId become the ids of
                // the opened screen.
                if (!KeszletExpandableAdapter.ViewMode.BEFOGLALOEGYS.equals(adapter.getMode())) {
                    final Intent intent = new Intent(KeszletActivity.this,
                            BefoglaloEgysDetailsActivity.class);
                    intent.putExtra("befoglaloEgysegId", child.groupId);
                    intent.putExtra("search", search);
                    intent.putExtra("keszlethelyId", child.subId);
                    startActivityForResult(intent, 1);
                }
                // Returning false leaves the click unconsumed, so the list's own child-click
                // handling still runs.
                return false;
            }
        });
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle(title);
        }
    }

    /**
     * Reads the ItemRecord from the clicked view's tag, as set on the adapter's details icon, and
     * opens KeszletDetailsActivity only for a CSOPORTOS unit; ProcessingMode.valueOf throws
     * IllegalArgumentException for a type naming no constant.
     */
    public void onDetailsClick(View view) {
        ItemRecord r = (ItemRecord) view.getTag();
        EnclosingUnit unit = EtaDatabaseHelper.getInstance(KeszletActivity.this)
                .findEnclosingUnitById(r.groupId);
        if (ProcessingMode.CSOPORTOS.equals(ProcessingMode.valueOf(unit.type))) {
            Intent intent = new Intent(KeszletActivity.this,
                    KeszletDetailsActivity.class);
            intent.putExtra("befoglaloEgysegId", r.groupId);
            intent.putExtra("search", search);
            intent.putExtra("keszlethelyId", r.subId);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                returnResult();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
