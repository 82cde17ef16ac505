package hu.melrevel.core.api;

/**
 * Empty interface, used as the listener type by MapOverlay.setInfoView.
 */
public interface MapLayer {

}
