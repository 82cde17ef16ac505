package hu.melrevel.overlay;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import hu.melrevel.map.poi.PoiStore;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.views.MapView;

/**
 * sourceMap holds one LayerConfig per key and layerMap the loaded ShapeLayer per key, both in
 * insertion order.
 */
public class OverlayManager implements PoiStore {
	MapView mapView;
	Map sourceMap;
	Map layerMap;
	Context context;
	int layoutResId;
	String basePath;
	// Set when a RefreshTask found layerMap null and did not repost itself.
	boolean refreshEnded;

	public OverlayManager(MapView mapView, Context context, int layoutResId, String basePath, List sources) {
		this.mapView = mapView;
		this.context = context;
		this.layoutResId = layoutResId;
		this.basePath = basePath;
		// setPoints runs first so layerMap exists when the first RefreshTask fires. That task
		// stops rescheduling once layerMap is null.
		this.setPoints(sources);
		this.scheduleRefresh();
	}

	private void syncLayers() {
		Iterator entries = this.sourceMap.keySet().iterator();
		while (entries.hasNext()) {
			String key = (String)entries.next();
			if (((LayerConfig)this.sourceMap.get(key)).isEnabled()) {
				if (! layerMap.containsKey(key)) {
					// Loading runs off this thread, and the key appears in layerMap only after the
					// task finishes.
					AsyncTask.execute(new FeatureLoadTask(this, key));
				} else {
					((ShapeLayer)this.layerMap.get(key)).setColor(((LayerConfig)this.sourceMap.get(key)).getColor());
					((ShapeLayer)this.layerMap.get(key)).setOutlineColor(((LayerConfig)this.sourceMap.get(key)).getOutlineColor());
				}
			} else {
				if (layerMap.containsKey(key))
					this.layerMap.remove(key);
			}
		}
	}

	final void scheduleRefresh() {
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one.
		final Handler handler = new Handler();
		handler.postDelayed(new RefreshTask(this), 1000);
	}

	/** Takes the drawn layers off the map view. */
	private void disableLayers() {
		if (this.layerMap != null) {
			Iterator i = this.layerMap.keySet().iterator();
			while (i.hasNext()) {
				((ShapeLayer)this.layerMap.get(i.next())).disable(mapView);
			}
		}
	}

	@Override
	public void refresh() {
		// Drawn layers are taken off the map view. A null layerMap then ends the refresh loop at
		// its next tick.
		this.disableLayers();
		this.sourceMap = null;
		this.layerMap = null;
	}

	@Override
	public void setPoints(List sources) {
		// Old layers are taken off the map view before both maps are replaced.
		this.disableLayers();
		this.sourceMap = new LinkedHashMap();
		this.layerMap = new LinkedHashMap();
		Iterator i = sources.iterator();
		while (i.hasNext()) {
			LayerConfig source = (LayerConfig)i.next();
			this.sourceMap.put(source.getKey(), source);
		}
		this.syncLayers();
		// After refresh() has ended the loop, the new layers need it running again.
		if (this.refreshEnded) {
			this.refreshEnded = false;
			this.scheduleRefresh();
		}
	}
}
