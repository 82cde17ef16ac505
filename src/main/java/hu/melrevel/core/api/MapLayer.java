package hu.melrevel.core.api;

/**
 * Empty interface, used as the listener type by Overlay2.setInfoView.
 */
public interface MapLayer {

}
