/*
 * Lists the stock movements of one keszlethely in an expandable list grouped by
 * LedgerGroupAdapter. Tapping a movement opens it in the HTML voucher screen or in the native
 * details screen, as chosen by a menu toggle, and passes along the search text, area id, movement
 * id and order id. Back and the home button hand the search text and area id back with result code
 * 1. Values that child screens return the same way replace them first.
 */
package hu.melrevel.eta.raktarkonyv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.model.ForestArea;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.eta.util.ExpandableExpandHackListView;

public class RaktarkonyvActivity extends Activity {
  /**
   * Received from the caller and passed through every child screen so it survives the navigation.
   */
  private String search;
  private Long keszlethelyId;
  private LedgerGroupAdapter adapter;
  // true shows a movement as the HTML voucher, false in the native details screen
  private boolean viewMode = true;

  /**
   * Calls finish right after setting the result, so the result carries the values held at that
   * moment.
   */
  protected void returnResult() {
    Intent intent = new Intent();
    intent.putExtra("search", search);
    intent.putExtra("keszlethelyId", keszlethelyId);
    setResult(1, intent);
    finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    if (resultCode == 1) {
      search = intent.getStringExtra("search");
      // A missing id extra becomes 0.
      keszlethelyId = intent.getLongExtra("keszlethelyId", 0);
    }
  }

  @Override
  public void onBackPressed() {
    returnResult();
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_raktarkonyv);

    search = getIntent().getStringExtra("search");
    keszlethelyId = getIntent().getLongExtra("keszlethelyId", 0);
    ForestArea keszlethely = EtaDatabaseHelper.getInstance(this).findLocationById(keszlethelyId);

    ExpandableExpandHackListView list = (ExpandableExpandHackListView) findViewById(R.id.list);
    this.adapter = new LedgerGroupAdapter(this, keszlethelyId);
    list.setAdapter(adapter);
    list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
      @Override
      public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        StockMovement km = (StockMovement) adapter.getChild(groupPosition, childPosition);

        // viewMode is read at click time, so the toggle affects the next movement opened.
        Intent intent = new Intent(RaktarkonyvActivity.this, viewMode ? RaktarkonyvWebViewActivity.class : RaktarkonyvDetailsActivity.class);
        intent.putExtra("search", search);
        intent.putExtra("keszlethelyId", keszlethelyId);
        intent.putExtra("keszletmozgasId", km.id);
        intent.putExtra("befoglaloEgysegId", km.orderId);
        intent.putExtra("viewMode", viewMode);
        startActivityForResult(intent, 1);
        // Returning false reports the click as not handled.
        return false;
      }
    });

    if (getActionBar() != null) {
      getActionBar().setDisplayHomeAsUpEnabled(true);
      getActionBar().setTitle(keszlethely.name);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_raktarkonyv, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      boolean result;
    switch (item.getItemId()) {
      case R.id.action_nezet:
          // Switches between the two screens of one movement
          viewMode = !item.isChecked();
          item.setChecked(viewMode);
          result = true;
          break;
      case R.id.action_tabla:
          // The table screen is started without a result, so nothing from it flows back here.
          Intent intent = new Intent(this, OldRaktarkonyvActivity.class);
          intent.putExtra("keszlethelyId", keszlethelyId);
          startActivity(intent);
          result = true;
          break;
      case android.R.id.home:
          returnResult();
          result = true;
          break;
        default:
            result = super.onOptionsItemSelected(item);
    }
      return result;
  }
}
