package hu.melrevel.core.api;

import hu.melrevel.overlay2.TapListener;

/** Common overlay interface */
public interface Overlay2 {

    public void refresh();

    public void setEnabled(boolean set);

    public void setListener(MapLayer aListener);

    public boolean isOpen();

    /**
     * Returns the concrete TapListener, the same class MapFactory returns as a MapLayer.
     */
    public TapListener getInfoView();

    public void setTitle(String aTitle);

    public void setSnippet(String aSnippet);

    public boolean close();
}
