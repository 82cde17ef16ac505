package hu.melrevel.module.map.mobillayer;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import hu.melrevel.module.map.model.Layer;
import hu.melrevel.module.map.service.MapLayerRepository;

/**
 * Lists the stored layers, opened from LayerSettings. A row opens MobilLayerConfigActivity with the
 * layer's "id", the row's remove icon (removeHandler, tag = layer id) deletes the layer, and the menu
 * opens MobilLayerAddActivity. The list is reloaded when either comes back.
 */
public class MobilLayerActivity extends ListActivity {

    private MobileLayerAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new MobileLayerAdapter(this);
        setListAdapter(adapter);
    }

    @Override
    protected void onListItemClick(ListView list, View row, int position, long id) {
        Intent intent = new Intent(this, MobilLayerConfigActivity.class);
        intent.putExtra("id", ((Layer) adapter.getItem(position)).id);
        startActivityForResult(intent, 1);
    }

    public void removeHandler(View view) {
        MapLayerRepository.getInstance(this).deleteLayer((Long) view.getTag());
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Új réteg").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        startActivityForResult(new Intent(this, MobilLayerAddActivity.class), 1);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        adapter.notifyDataSetChanged();
    }
}
