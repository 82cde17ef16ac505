/*
 * Shows the production report through ProductionAdapter in an ExpandableExpandHackListView and
 * hands back the search string the screen was started with. Both the back button and the action
 * bar home button go through returnResult, which sets result code 1 with the "search" extra and
 * finishes the activity.
 */
package hu.melrevel.eta.termeles;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import hu.melrevel.eta.R;
import hu.melrevel.eta.util.ExpandableExpandHackListView;

public class TermelesActivity extends Activity {
    private ProductionAdapter adapter;
    private String searchTerm;

    private void returnResult() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("search", searchTerm);
        // The caller receives resultCode 1 and reads the text back from "search". If no extra was
        // passed in, null is returned.
        setResult(1, returnIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        returnResult();
        // The result has already been set by the time the default back handling runs.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_termeles);
        // Read only so it can be returned unchanged when the screen closes.
        searchTerm = getIntent().getStringExtra("search");
        ExpandableExpandHackListView lv = (ExpandableExpandHackListView) findViewById(R.id.termelesList);
        adapter = new ProductionAdapter(this);
        lv.setAdapter(adapter);
        ActionBar actionBar = getActionBar();
        // The home button appears as up navigation and is handled in onOptionsItemSelected.
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                returnResult();
                result = true;
                break;
            default:
                // Every item other than home goes to the default handling.
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }


}
