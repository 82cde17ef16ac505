/*
 * Converts a tile's x, y and zoom into its geographic edges with the standard Web Mercator tile
 * formulas, computing all four once in the constructor.
 */
package hu.melrevel.map.tiles2;

public class TileBounds {

  private double north;
  private double south;
  private double west;
  private double east;

  /**
   * Tile y grows southward, so the north edge comes from aY and the south edge from aY + 1. At
   * zoom 0, tile 0,0 spans longitude -180 to 180 and latitude about -85.0511 to 85.0511.
   */
  public TileBounds(int aX, int aY, int aZoom) {
    north = tileToLatitude(aY, aZoom);
    south = tileToLatitude(aY + 1, aZoom);
    west = tileToLongitude(aX, aZoom);
    east = tileToLongitude(aX + 1, aZoom);
  }

  private double tileToLongitude(int aX, int aZoomLevel) {
    return aX / Math.pow(2.0, aZoomLevel) * 360.0 - 180;
  }

  private double tileToLatitude(final int anY, final int aZoom) {
    final double n = Math.PI - (2.0 * Math.PI * anY) / Math.pow(2.0, aZoom);
    return Math.toDegrees(Math.atan(Math.sinh(n)));
  }

  public double getWest() {
    return west;
  }

  public double getEast() {
    return east;
  }

  public double getNorth() {
    return north;
  }

  public double getSouth() {
    return south;
  }

}
