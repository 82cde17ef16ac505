/*
 * Plain holder for one mobilLayer row, which LayerDao fills and writes back. enabled is kept as a
 * boolean but exchanged as a 0/1 int, and createLayer builds a map object only for shape layers.
 */
package hu.melrevel.module.map.model;

import hu.melrevel.core.MapFactory;
import hu.melrevel.map.poi.PoiMarker;
import hu.melrevel.module.common.AppUtils;
import hu.melrevel.module.map.MapSourceType;
import hu.melrevel.module.map.RenderTheme;

public class Layer {
	public Long id;
	public String type;
	public String title;
	public String fileName;
	public int opacity;
	public String fillColor;
	public String outlineColor;
	public String style;	
	public int sequence;
	public boolean enabled;
	
	/**
	 * Only 1 maps to true, so setEnabled(2) gives false, which getEnabled then returns as 0.
	 */
	public int getEnabled() {
		return enabled? 1:0;
	}
	public void setEnabled(int enabled) {
		this.enabled = enabled==1;
	}

	/**
	 * A null style gives null without calling RenderTheme.
	 */
	public String getMapsforgeStyle() {
		return style!=null ? RenderTheme.getThemePathByName(style): null;
	}
	
	/**
	 * Returns null for every type except SHAPE.
	 */
	public PoiMarker createLayer() {
		if(MapSourceType.SHAPE.toString().equals(this.type)) {
			return MapFactory.createLayerConfig(fileName, AppUtils.parseColorOrZero(fillColor), AppUtils.parseColorOrZero(outlineColor), enabled, opacity);
		}
		return null;
	}
}
