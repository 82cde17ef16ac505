package hu.melrevel.map.overlay;

import hu.melrevel.overlay.LayerConfig;

/**
 * The name MapFactory creates a shapefile layer's LayerConfig under.
 */
public class TrackOverlay extends LayerConfig {
	public TrackOverlay(String key, int color, int fillColor, boolean enabled, int strokeWidth) {
		super(key, color, fillColor, enabled, strokeWidth);
	}
}
