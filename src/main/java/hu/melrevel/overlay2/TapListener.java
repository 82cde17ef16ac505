package hu.melrevel.overlay2;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

import hu.melrevel.core.api.MapLayer;
import hu.melrevel.eta.R;

/**
 * Info bubble of an overlay: the inflated layout is added to the MapView at the tapped point and
 * shows the overlay's title and description. A tap on the bubble closes it.
 */
public class TapListener implements MapLayer {

	protected final int layoutResId;
	protected final MapView mapView;
	protected View view;
	protected boolean open;

	public TapListener(int layoutResId, MapView mapView) {
		this.layoutResId = layoutResId;
		this.mapView = mapView;
	}

	public void open(Object item, GeoPoint position, int offsetX, int offsetY) {
		close();
		if (view == null) {
			// Inflated on first use, since shape layers create one listener per feature.
			view = LayoutInflater.from(mapView.getContext()).inflate(layoutResId, mapView, false);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					close();
				}
			});
		}
		BaseOverlay overlay = (BaseOverlay) item;
		((TextView) view.findViewById(R.id.bubble_title)).setText(overlay.getTitle());
		TextView description = (TextView) view.findViewById(R.id.bubble_description);
		description.setText(overlay.description);
		description.setVisibility(overlay.description == null ? View.GONE : View.VISIBLE);
		view.findViewById(R.id.bubble_subdescription).setVisibility(View.GONE);
		view.findViewById(R.id.bubble_image).setVisibility(View.GONE);
		mapView.addView(view, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
				position, MapView.LayoutParams.BOTTOM_CENTER, offsetX, offsetY));
		open = true;
	}

	public void close() {
		if (open) {
			mapView.removeView(view);
			open = false;
		}
	}

	public boolean isOpen() {
		return open;
	}
}
