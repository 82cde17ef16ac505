/*
 * Serves osmdroid map tiles from the VectorTileSource given at construction. The file-storage base
 * class runs the loader that getTileLoader returns on its own thread pool, and that loader hands
 * each requested tile to the source. The zoom range also comes from the source, and setTileSource
 * leaves the source unchanged.
 */
package hu.melrevel.map.tiles;

import android.graphics.drawable.Drawable;

import hu.melrevel.map.layer.TileProvider;

import java.io.File;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.modules.MapTileFileStorageProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * Tile provider module that renders its tiles through a vector tile source.
 */
public class FileTileProvider extends MapTileFileStorageProviderBase implements TileProvider {

    final VectorTileSource tileSource;

    public FileTileProvider(final IRegisterReceiver registerReceiver, final File file, final VectorTileSource source) {
        // The thread count and queue size are osmdroid's defaults for filesystem tile loading.
        super(registerReceiver, OpenStreetMapTileProviderConstants.NUMBER_OF_TILE_FILESYSTEM_THREADS,
                OpenStreetMapTileProviderConstants.TILE_FILESYSTEM_MAXIMUM_QUEUE_SIZE);
        tileSource = source;
    }

    @Override
    protected String getName() {
        return "Vector tile provider";
    }

    @Override
    protected String getThreadGroupName() {
        return "vectortile";
    }

    @Override
    protected Runnable getTileLoader() {
        return new DelegatingTileLoader(this);
    }

    @Override
    public boolean getUsesDataConnection() {
        return false;
    }

    @Override
    public int getMinimumZoomLevel() {
        return tileSource.getMinimumZoomLevel();
    }

    @Override
    public int getMaximumZoomLevel() {
        return tileSource.getMaximumZoomLevel();
    }

    /** The provider stays bound to the vector source it was built with. */
    @Override
    public void setTileSource(final ITileSource pTileSource) {
    }

    /**
     * Loads tiles through the vector tile source of the provider
     */
    class DelegatingTileLoader extends TileLoader {

        final FileTileProvider provider;

        DelegatingTileLoader(final FileTileProvider fileTileProvider) {
            // The qualified super call ties this loader to the given provider as the outer
            // instance, since TileLoader is an inner class of the base.
            fileTileProvider.super();
            provider = fileTileProvider;
        }

        @Override
        public Drawable loadTile(final MapTileRequestState state) {
            // Runs on the provider's loader threads and passes the requested tile straight to the
            // source.
            return provider.tileSource.getTile(state.getMapTile());
        }
    }
}
