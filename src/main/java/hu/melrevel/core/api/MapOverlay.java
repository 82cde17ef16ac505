/*
 * Common controls for map overlays: tap and visibility switches, an info view set as a MapLayer
 * and read back as a TapListener, title, snippet and close.
 */
package hu.melrevel.core.api;

import hu.melrevel.overlay2.TapListener;

/** Common overlay interface */
public interface MapOverlay {

    public void setTapEnabled(boolean set);

    public void setEnabled(boolean set);

    public void setInfoView(MapLayer aListener);

    public boolean isTapEnabled();

    public boolean isInfoViewOpen();

    public TapListener getInfoView();

    public void setTitle(String aTitle);

    public void setSnippet(String aSnippet);

    public void close();
}
