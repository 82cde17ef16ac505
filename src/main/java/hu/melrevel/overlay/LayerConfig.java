package hu.melrevel.overlay;

import hu.melrevel.map.poi.PoiMarker;

/**
 * What OverlayManager needs to draw one shapefile layer: its key (the file name), colours,
 * whether it is shown, and the stroke width.
 */
public class LayerConfig implements PoiMarker {
	private final String key;
	private final int color;
	private final int outlineColor;
	private final boolean enabled;
	private final int strokeWidth;

	public LayerConfig(String key, int color, int outlineColor, boolean enabled, int strokeWidth) {
		this.key = key;
		this.color = color;
		this.outlineColor = outlineColor;
		this.enabled = enabled;
		this.strokeWidth = strokeWidth;
	}

	public String getKey() {
		return key;
	}

	public int getColor() {
		return color;
	}

	public int getOutlineColor() {
		return outlineColor;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getStrokeWidth() {
		return strokeWidth;
	}
}
