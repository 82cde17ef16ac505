package hu.melrevel.map.layer;

import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;

/** Basic map layer */
public interface TileLayer {

    /** Our layer is ready or not */
    public boolean isReady();

    /** Returns layer data source */
    public XmlRenderThemeStyleMenu getSource();
}
