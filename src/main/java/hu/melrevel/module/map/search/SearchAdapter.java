/*
 * Adapter for the map search list, holding the results of a Geocoder that MapFactory creates. The
 * constructor fills it with the geocoder's answer for an empty query. search and searchNear each
 * replace the whole list, with a text lookup or a reverse lookup, and then refresh the attached
 * view. Each row shows the result name above its coordinates.
 */
package hu.melrevel.module.map.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hu.melrevel.core.MapFactory;
import hu.melrevel.map.geocode.GeoResult;
import hu.melrevel.map.geocode.Geocoder;
import hu.melrevel.eta.R;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends BaseAdapter {
    /**
     * Starts empty and is swapped wholesale by every lookup; getCount, getItem and getView read
     * only this field.
     */
    private List<GeoResult> results = new ArrayList<>();
    Context context;
    Geocoder searchService;

    public SearchAdapter(Context context) {
        this.context = context;
        this.searchService = MapFactory.createGeocoder(context, false);
        this.loadDefaultResults();
    }

    /**
     * Does not notify observers, which is enough in the constructor because no list is attached
     * yet. A later caller must call notifyDataSetChanged itself.
     */
    public void loadDefaultResults() {
        this.results = this.searchService.geocode("");
    }

    public void searchNear(Double lat, Double lon){
        this.results = this.searchService.reverseGeocode(lat, lon);
        super.notifyDataSetChanged();
    }

    public void search(String searchText) {
        this.results = this.searchService.geocode(searchText);
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Object getItem(int i) {
        return this.results.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        GeoResult item = (GeoResult) getItem(i);
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.search_item, null);
        }
        TextView title = (TextView) view.findViewById(R.id.line1);
        title.setText(item.name);

        // For example, latitude 47.5 and longitude 19.04 are shown as "47.5; 19.04".
        String coordinates = item.latitude + "; " + item.longitude;

        TextView coordinatesView = (TextView) view.findViewById(R.id.line2);
        coordinatesView.setText(coordinates);

        return view;
    }

    /**
     * Only forwards to super; unlike the layer adapter it does not reload any results.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
