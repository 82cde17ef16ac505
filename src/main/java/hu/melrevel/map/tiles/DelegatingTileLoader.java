package hu.melrevel.map.tiles;

import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;

/**
 * Loads tiles through the vector tile source of the provider
 */
class DelegatingTileLoader extends MapTileModuleProviderBase.TileLoader {

    final FileTileProvider provider;

    DelegatingTileLoader(final FileTileProvider fileTileProvider) {
        // TileLoader is an inner class, so the qualified super call binds it to the enclosing
        // provider.
        fileTileProvider.super();
        provider = fileTileProvider;
    }

    @Override
    public Drawable loadTile(final MapTileRequestState state) {
        // Can block in getTile while the source's lock is held elsewhere. A null result means no
        // tile.
        return provider.tileSource.getTile(state.getMapTile());
    }
}
