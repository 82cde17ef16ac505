/*
 * Lets the user pick an organisation and returns the search string to the caller with result code
 * 1. This happens whether the user picks a row, presses back or taps the home button; only picking
 * a row changes the string.
 */
package hu.melrevel.eta.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.model.Organisation;

public class OrganisationFilterActivity extends Activity {
	private OrganisationAdapter adapter;
	private String search;

	@Override
	public void onBackPressed() {
		finishWithResult();
		// finishWithResult sets the result before the default back handling runs.
		super.onBackPressed();
	}
	
	private void finishWithResult() {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("search", this.search);
		setResult(1, resultIntent);
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		this.search = getIntent().getStringExtra("search");
		final ListView list = (ListView) findViewById(R.id.list);
		this.adapter = new OrganisationAdapter(this);
		list.setAdapter(this.adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Organisation o = (Organisation) adapter.getItem(position);
				// Keeps only the text before the first ampersand and appends the chosen code. With
				// search "oak&12" and code "7", the result is "oak&7"; a search without an
				// ampersand is kept whole before the new part.
				String[] splitted = search.split("&");
				search = splitted[0] + "&" + o.code;
				finishWithResult();
			}
		});

		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finishWithResult();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
