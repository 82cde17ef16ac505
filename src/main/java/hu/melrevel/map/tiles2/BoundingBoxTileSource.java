/*
 * osmdroid tile source that requests each tile by its geographic bounding box instead of by x, y
 * and zoom, appending the box to a base URL.
 */
package hu.melrevel.map.tiles2;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

public class BoundingBoxTileSource extends OnlineTileSourceBase {

  public BoundingBoxTileSource(String aName, ResourceProxy.string aResourceId, int aZoomMinLevel, int aZoomMaxLevel,
      int aTileSizePixels, String aImageFilenameEnding, String... aBaseUrl) {
    super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
  }

  /**
   * The order is west, south, east, north, separated by commas. Tile 0,0 at zoom 0 gives -180.0,
   * about -85.0511, 180.0, about 85.0511.
   */
  public String getBboxParam(MapTile aTile) {
    TileBounds tileBounds = new TileBounds(aTile.getX(), aTile.getY(), aTile.getZoomLevel());
    StringBuffer tileBoundingBoxString = new StringBuffer();
    tileBoundingBoxString.append(tileBounds.getWest()).append(",");
    tileBoundingBoxString.append(tileBounds.getSouth()).append(",");
    tileBoundingBoxString.append(tileBounds.getEast()).append(",");
    tileBoundingBoxString.append(tileBounds.getNorth());
    return tileBoundingBoxString.toString();
  }

  @Override
  public String getTileURLString(MapTile aTile) {
    // The box is appended with no separator, so the base URL must already end with whatever
    // precedes the box value.
    return new StringBuffer().append(getBaseUrl()).append(getBboxParam(aTile)).toString();
  }

}
