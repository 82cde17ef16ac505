package hu.melrevel.map.poi;

/** Common overlay marker interface */
public interface PoiMarker {
}
