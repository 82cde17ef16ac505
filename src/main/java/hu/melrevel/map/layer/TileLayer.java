package hu.melrevel.map.layer;

import org.b.b.g.f;

/** Basic map layer */
public interface TileLayer {

    /** Our layer is ready or not */
    public boolean isReady();

    /** Returns layer data source */
    public f getSource();
}
