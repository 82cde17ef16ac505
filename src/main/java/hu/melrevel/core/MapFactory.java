/*
 * Static factory that builds map components and returns each typed as an interface from the api,
 * layer, poi, geocode or zoom packages, so callers depend only on those types. It keeps no state,
 * and each method just constructs one implementation from its arguments. The only checks are the
 * casts made here or in the constructors it calls.
 */
package hu.melrevel.core;

import android.content.Context;

import hu.melrevel.cache.MbtilesSource;
import hu.melrevel.core.api.IconOverlay;
import hu.melrevel.core.api.ItemSet;
import hu.melrevel.core.api.LabeledOverlay;
import hu.melrevel.core.api.ListOverlay;
import hu.melrevel.core.api.MapLayer;
import hu.melrevel.core.api.PathOverlay;
import hu.melrevel.map.geocode.Geocoder;
import hu.melrevel.map.layer.TileLayer;
import hu.melrevel.map.layer.TileProvider;
import hu.melrevel.map.poi.PoiMarker;
import hu.melrevel.map.poi.PoiStore;
import hu.melrevel.map.zoom.Viewport;
import hu.melrevel.overlay.OverlayManager;
import hu.melrevel.overlay.ShapeFileType;
import hu.melrevel.overlay.LayerConfig;
import hu.melrevel.overlay2.IconMarker;
import hu.melrevel.map.overlay2.ItemListOverlay;
import hu.melrevel.overlay2.RouteOverlay;
import hu.melrevel.overlay2.TapListener;
import hu.melrevel.overlay2.WktParser;
import hu.melrevel.poi.PoiRepository;
import hu.melrevel.map.tiles.FileTileProvider;
import hu.melrevel.map.tiles.VectorTileSource;
import hu.melrevel.map.tiles2.BoundingBoxTileSource;

import java.io.File;
import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.views.MapView;

public class MapFactory {

    /**
     * source must be a VectorTileSource at run time; any other TileLayer makes the cast throw
     * ClassCastException.
     */
    public static TileProvider createTileProvider(IRegisterReceiver registerReceiver, File fileName, TileLayer source) {
        return new FileTileProvider(registerReceiver, fileName, (VectorTileSource)source);
    }

    /**
     * url becomes the render theme asset path, fsPath the map file and profile the external
     * storage folder for saved PNG tiles; ctx must be an Application, because VectorTileSource
     * casts it to one.
     */
    public static TileLayer createTileSource(final int minimumZoomLevel, final int maximumZoomLevel, int tileSizePixels, String fsPath, String url, Context ctx, String profile) {
        return new VectorTileSource(minimumZoomLevel, maximumZoomLevel, tileSizePixels, fsPath, url, ctx, profile);
    }

    public static Geocoder createGeocoder(final Context ctx, boolean write) {
        return new PoiRepository(ctx, write);
    }

    public static PoiStore createOverlay(MapView mapView, final Context ctx, int layoutResId, String basePath, List layers) {
        return new OverlayManager(mapView, ctx, layoutResId, basePath, layers);
    }

    /**
     * The layer settings object comes back typed as PoiMarker, which declares no methods, so a
     * caller must cast to reach its settings.
     */
    public static PoiMarker createLayerConfig(String key, int color, int outlineColor, boolean enabled, int strokeWidth) {
        return new LayerConfig(key, color, outlineColor, enabled, strokeWidth);
    }

    /**
     * layoutResId and mapView go straight to TapListener, which serves here as the MapLayer.
     */
    public static MapLayer createInfoView(int layoutResId, MapView mapView) {
        return new TapListener(layoutResId, mapView);
    }

    public static ItemSet createWktParser(String wktString) {
        return new WktParser(wktString);
    }

    public static IconOverlay createLocationOverlay(MapView mapView) {
        return new IconMarker(mapView);
    }

    public static PathOverlay createPathOverlay(final Context ctx) {
        // Fully qualified because the simple name PathOverlay here means the imported api
        // interface, which is the return type.
        return new hu.melrevel.overlay2.PathOverlay(ctx);
    }

    /**
     * Returns the type name of a ShapeFileType built from dirPath and baseName.
     */
    public static String getShapeTypeName(String dirPath, String baseName) {
        return new ShapeFileType(dirPath, baseName).getTypeName();
    }

    /**
     * Creates a tile source
     *
     * @param aName name
     * @param aResourceId resourceId
     * @param aZoomMinLevel zoomMinLevel
     * @param aZoomMaxLevel zoomMaxLevel
     * @param aTileSizePixels tile size in pixels
     * @param aImageFilenameEnding image file name ending
     * @param aBaseUrl base URLs
     */
    public static ITileSource createOnlineTileSource(final String aName, final ResourceProxy.string aResourceId, final int aZoomMinLevel, final int aZoomMaxLevel, final int aTileSizePixels, final String aImageFilenameEnding, final String... aBaseUrl) {
        return new BoundingBoxTileSource(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
    }

    public static Viewport createArchive(String fileName) {
        // MbtilesSource is built from fileName and reachable only through Viewport's zoom,
        // position and close.
        return new MbtilesSource(fileName);
    }

    public static LabeledOverlay createPolygonOverlay(Context context) {
        return new RouteOverlay(context);
    }

    public static ListOverlay createListOverlay(Context ctx) {
        return new ItemListOverlay(ctx);
    }
}
