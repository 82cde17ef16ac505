/*
 * Fills a list view with the completed geometries read from MapLayerRepository, one row per
 * polygon with a type icon, its name, a formatted date and a remove icon tagged with the polygon
 * id. The list is a snapshot taken in the constructor and is reloaded only when
 * notifyDataSetChanged runs.
 */
package hu.melrevel.module.map.geometry;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hu.melrevel.eta.R;
import hu.melrevel.module.common.AppUtils;
import hu.melrevel.module.map.model.Polygon;
import hu.melrevel.module.map.service.MapLayerRepository;

import java.util.List;

/**
 * Adapter class that populates the list of saved map objects.
 */
public class LayerListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Snapshot of completed geometries that getCount, getItem and getView all read; a refresh
     * replaces the whole list rather than editing it.
     */
    private List<Polygon> items;

    public LayerListAdapter(Context context) {
        this.context = context;
        items = MapLayerRepository.getInstance(this.context).getGeometries();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so the geometry id travels on the remove icon's tag instead.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated only when no recycled view is offered, so the code below rewrites
        // a reused row's fields for each position.
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) this.context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(R.layout.geometry_row, null);
        }

        Polygon pl = (Polygon) getItem(position);

        ImageView typeImg = (ImageView) convertView.findViewById(R.id.typeImg);
        // The icon depends on point count and closure. Three points on a closed polygon pick the
        // polygon image, three points on an open one pick the line image, and a single point picks
        // the point image. With no points, no image is set here.
        if (pl.getPoints().size() > 1 && pl.isClosed()) {
            typeImg.setImageResource(R.drawable.poligon);
        } else if (pl.getPoints().size() > 1) {
            typeImg.setImageResource(R.drawable.vonal);
        } else if (pl.getPoints().size() == 1) {
            typeImg.setImageResource(R.drawable.pont);
        }

        TextView title = (TextView) convertView.findViewById(R.id.title);
        title.setText(pl.getName());

        TextView date = (TextView) convertView.findViewById(R.id.date);
        date.setText(AppUtils.formatStamp(pl.getDate()));

        ImageView iv = (ImageView) convertView.findViewById(R.id.remove);
        // The polygon id is stored on the remove icon so the row's identity stays with the view.
        iv.setTag(pl.getId());

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // The list is reloaded before the base call so observers redraw from fresh data.
        items = MapLayerRepository.getInstance(this.context).getGeometries();
        super.notifyDataSetChanged();
    }
}
