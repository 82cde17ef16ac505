/*
 * Lists the stock rows of one enclosing unit, given by id in the launching intent, through
 * KeszletDetailsAdapter, and titles the action bar with that unit's identifier. The search string
 * and both ids are only held so they can go back unchanged with result code 1 when the user leaves
 * by back or home, which KeszletActivity reads in onActivityResult.
 */
package hu.melrevel.eta.keszlet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.model.EnclosingUnit;
import hu.melrevel.eta.util.EtaDatabaseHelper;

public class KeszletDetailsActivity extends Activity {
    protected Long keszlethelyId;
    protected Long befoglaloEgysegId;
    private String search;
    private KeszletDetailsAdapter adapter;

    private void returnResult() {
        final Intent data = new Intent();
        data.putExtra("search", search);
        data.putExtra("befoglaloEgysegId", befoglaloEgysegId);
        data.putExtra("keszlethelyId", keszlethelyId);
        setResult(1, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        returnResult();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keszlet_details);
        final ListView listView = (ListView) findViewById(R.id.list);
        search = getIntent().getStringExtra("search");
        befoglaloEgysegId = getIntent().getLongExtra(
                "befoglaloEgysegId", 0L);
        // keszlethelyId plays no part in loading; it is kept so returnResult can pass it back.
        keszlethelyId = getIntent().getLongExtra("keszlethelyId", 0L);
        // The adapter queries its rows once in its constructor, so the list shows the stock as it
        // was when this screen opened.
        adapter = new KeszletDetailsAdapter(this, befoglaloEgysegId);
        listView.setAdapter(adapter);
        final EnclosingUnit unit = EtaDatabaseHelper.getInstance(this)
                .findEnclosingUnitById(befoglaloEgysegId);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle(unit.identifier);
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
