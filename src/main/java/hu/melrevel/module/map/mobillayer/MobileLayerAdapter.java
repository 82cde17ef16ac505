/*
 * Lists every layer held by MapLayerRepository as rows that show a type icon, the layer title and
 * its file name. The layer list is read once in the constructor and read again each time
 * notifyDataSetChanged is called. Code that changes the repository must therefore call
 * notifyDataSetChanged afterwards for the rows to follow. Each row's remove icon carries the layer
 * id as its tag.
 */
package hu.melrevel.module.map.mobillayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hu.melrevel.eta.R;
import hu.melrevel.module.map.MapSourceType;
import hu.melrevel.module.map.model.Layer;
import hu.melrevel.module.map.service.MapLayerRepository;

import java.util.List;

public class MobileLayerAdapter extends BaseAdapter {
    private Context context;
    /**
     * Snapshot of the repository's layers that getCount, getItem and getView all index into; it is
     * replaced only in the constructor and in notifyDataSetChanged.
     */
    private List<Layer> layers;
    public MobileLayerAdapter(Context context) {
        this.context = context;
        this.layers = MapLayerRepository.getInstance(this.context).getAllLayers();
    }

    @Override
    public int getCount() {
        return this.layers.size();
    }

    @Override
    public Object getItem(int i) {
        return this.layers.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so a row's layer is found by its position or by the remove
        // icon's tag.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Layer item = (Layer)getItem(i);
        if(view==null) {
            LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.mobil_layer_row, null);
        }
        ImageView img = (ImageView) view.findViewById(R.id.typeImg);
        // item.type must equal an enum constant name exactly, because Enum.valueOf throws
        // IllegalArgumentException for any other string.
        MapSourceType type = MapSourceType.valueOf(item.type);
        switch (type) {
            case SHAPE:
                img.setImageResource(R.drawable.mlt_shape);
                break;
            case BASE_MBTILES:
                img.setImageResource(R.drawable.mlt_mbtiles);
                break;
            case OVERLAY_MBTILES:
                img.setImageResource(R.drawable.mlt_mbtiles_transp);
                break;
            case MAPSFORGE:
                img.setImageResource(R.drawable.mlt_mapsforge);
                break;
        }
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(item.title);
        TextView filename= (TextView) view.findViewById(R.id.filename);
        filename.setText(item.fileName);
        ImageView remove = (ImageView)view.findViewById(R.id.remove);
        // The tag is set on every bind, so a recycled row never keeps the id of the layer it
        // showed before.
        remove.setTag(item.id);

        return view;
    }
    @Override
    public void notifyDataSetChanged() {
        // The list is reloaded before super so it is already current when the attached list asks
        // for counts and views again.
        this.layers = MapLayerRepository.getInstance(this.context).getAllLayers();
        super.notifyDataSetChanged();
    }
}
