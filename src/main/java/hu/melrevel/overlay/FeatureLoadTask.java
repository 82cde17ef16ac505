package hu.melrevel.overlay;

import android.os.Handler;
import android.os.Looper;

/**
 * Builds the ShapeLayer for one key on a background thread and stores it in the owner's layerMap
 * on the main thread, where the refresh loop reads that map.
 */
class FeatureLoadTask implements Runnable {
	final OverlayManager owner;
	final String key;

	FeatureLoadTask(OverlayManager owner, String key) {
		this.owner = owner;
		this.key = key;
	}

	@Override
	public void run() {
		try {
			final ShapeLayer layer = new ShapeLayer(this.owner.mapView, this.owner.context,
					this.owner.basePath,
					this.key,
					((LayerConfig)this.owner.sourceMap.get(this.key)).getColor(),
					((LayerConfig)this.owner.sourceMap.get(this.key)).getOutlineColor(),
					this.owner.layoutResId,
					((LayerConfig)this.owner.sourceMap.get(this.key)).getStrokeWidth());
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// refresh() may have ended the manager meanwhile.
					if (owner.layerMap != null)
						owner.layerMap.put(key, layer);
				}
			});
		} catch (Exception e) {
			// Failures are only logged, and the key stays absent from layerMap.
			e.printStackTrace();
		}
	}
}
