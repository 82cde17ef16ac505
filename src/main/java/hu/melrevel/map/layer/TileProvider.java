package hu.melrevel.map.layer;

/** Marker interface for tile providers */
public interface TileProvider {
}
