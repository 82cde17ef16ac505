package hu.melrevel.overlay;

/**
 * Builds the ShapeLayer for one key on a background thread and stores it in the owner's layerMap.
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
			this.owner.layerMap.put(key, new ShapeLayer(this.owner.mapView, this.owner.context,
					this.owner.basePath,
					this.key,
					((LayerConfig)this.owner.sourceMap.get(this.key)).getColor(),
					((LayerConfig)this.owner.sourceMap.get(this.key)).getFillColor(),
					this.owner.layerId,
					((LayerConfig)this.owner.sourceMap.get(this.key)).getStrokeWidth()));
		} catch (Exception e) {
			// Failures are only logged, and the key stays absent from layerMap.
			e.printStackTrace();
		}
	}
}
