/*
 * Renders osmdroid map tiles from an offline mapsforge map file and keeps them as PNG files on
 * external storage. isReady, run from the constructor, builds the map store, display model, tile
 * cache, renderer and render theme. The theme is opened with this object as its menu callback, so
 * getCategories picks the style categories from shared preferences. getTile returns a saved PNG
 * when one exists. Otherwise it renders the tile, hands the bitmap to TileSaveTask for writing and
 * returns it at once. Zoom limits and tile size are stored as given.
 */
package hu.melrevel.map.tiles;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;

import hu.melrevel.map.layer.TileLayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import org.mapsforge.core.model.Tile;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/** Vector tiles access */
public class VectorTileSource implements TileLayer, org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback, ITileSource {

    private final int minZoom;
    private final int maxZoom;
    private final int tileSize;

    private Context context;
    /**
     * url is the render theme asset path given to openDataSource; folder is the external storage
     * subfolder that holds vectorTiles/.
     */
    private String url, folder;
    /**
     * Path of the mapsforge map file opened in isReady.
     */
    private String path = null;
    private SharedPreferences prefs;
    private File dir = null;
    private org.mapsforge.map.rendertheme.XmlRenderTheme source;
    private org.mapsforge.map.model.DisplayModel cache;
    private org.mapsforge.map.datastore.MapDataStore tileStore;
    /**
     * Holds only the latest render job; getTile overwrites it for each tile it has to render.
     */
    private org.mapsforge.map.layer.renderer.RendererJob tileRequest;
    private org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu sourceInfo;
    private RenderThemeFuture loader;
    private org.mapsforge.map.layer.cache.TileCache renderer;
    private org.mapsforge.map.layer.renderer.DatabaseRenderer engine;
    /**
     * lock guards all of getTile and loadingCount. The count goes up when a request starts and
     * down on the saved-tile return or in the finally block.
     */
    private Object lock = new Object();
    private int loadingCount = 0;

    /**
     * ctx must be an Application because of the cast below, or a ClassCastException is thrown. The
     * isReady() call at the end does the whole setup, so the object can serve tiles right after
     * construction.
     */
    public VectorTileSource(final int minimumZoomLevel, final int maximumZoomLevel, int tileSizePixels, String fsPath, String filename, Context ctx, String profile) {
        org.mapsforge.map.android.graphics.AndroidGraphicFactory.createInstance((Application) ctx);
        this.tileSize = tileSizePixels;
        this.minZoom = minimumZoomLevel;
        this.maxZoom = maximumZoomLevel;
        this.context = ctx;
        this.folder = profile;
        this.path = fsPath;
        this.url = filename;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        isReady();
    }

    /** Opens the source at the given path; null if it fails */
    private org.mapsforge.map.rendertheme.XmlRenderTheme openDataSource(String url) {
        try {
            // Loads the theme from app assets with an empty prefix; passing this as the menu
            // callback is how getCategories receives the style menu.
            return new org.mapsforge.map.android.rendertheme.AssetsRenderTheme(context, "", url, this);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public Drawable getTile(MapTile mapTile) {
        synchronized (lock) {
            // Waits once when more than ten requests are counted; wait() gives up the lock until
            // another request calls notifyAll.
            if (loadingCount > 10) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            loadingCount++;
            File root = new File(Environment.getExternalStorageDirectory(), folder);
            // Example: folder "maps", zoom 12, x 2200, y 1400 gives <external
            // storage>/maps/vectorTiles/12/2200/1400.png, which is also the write target below.
            String fn = root.getPath() + "/vectorTiles/" + mapTile.getZoomLevel() + "/" + mapTile.getX() + "/" + mapTile.getY() + ".png";
            File file = new File(fn);
            // The count is lowered here because this return comes before the try, so the finally
            // block does not run for it.
            if (file.exists()) {
                loadingCount--;
                lock.notifyAll();
                Bitmap bitmap = BitmapFactory.decodeFile(fn);
                return new BitmapDrawable(null, bitmap);
            }
            Tile tile = new Tile(mapTile.getX(), mapTile.getY(), (byte) mapTile.getZoomLevel(), tileSize);
            // Joins the tile with the map store, the theme future and the display model built in
            // isReady.
            tileRequest = new org.mapsforge.map.layer.renderer.RendererJob(tile, tileStore, loader, cache, 2.0F, false, false);
            try {
                org.mapsforge.core.graphics.TileBitmap rendered = engine.executeJob(tileRequest);
                if (rendered != null) {
                    File out = new File(root.getPath() + "/vectorTiles/" + mapTile.getZoomLevel() + "/" + mapTile.getX());
                    // Creates the zoom/x directory so the background writer can create its .tmp
                    // file there.
                    out.mkdirs();
                    TileSaveTask writer = new TileSaveTask(this);
                    // The save runs on the shared thread pool, so this drawable is returned before
                    // the PNG exists, and a repeat request in that gap renders the tile again.
                    writer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rendered, fn);
                    return new BitmapDrawable(null, org.mapsforge.map.android.graphics.AndroidGraphicFactory.getBitmap(rendered));
                }
            } catch (Throwable t) {
                // rendering failed: no tile
            } finally {
                // Runs on every exit from the render step, including a null result or a thrown
                // error, so waiting requests are woken.
                loadingCount--;
                lock.notifyAll();
            }
            // Reached when rendering returned null or threw; the caller gets no drawable.
            return null;
        }
    }

    /** Collects the entries of the selected layer and of its enabled sublayers */
    @Override
    public Set getCategories(org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu config) {

        // Keeps the menu so that getSource() can return it; getSource() returns null until this
        // method has run.
        this.sourceInfo = config;

        // The stored preference under key getId() picks the layer and falls back to getDefaultValue().
        String selected = prefs.getString(sourceInfo.getId(), sourceInfo.getDefaultValue());
        Set<String> result = null;
        org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer c = sourceInfo.getLayer(selected);
        // An id with no matching layer returns null, not an empty set.
        if (c == null) {
            return result;
        }

        result = c.getCategories();
        for (org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer hs : c.getOverlays()) {
            // A sublayer is added only when its boolean preference, defaulting to isEnabled(), is true.
            if (prefs.getBoolean(hs.getId(), hs.isEnabled())) {
                // Sublayer categories go into the set returned by the selected layer's
                // getCategories().
                result.addAll(hs.getCategories());
            }
        }
        return result;
    }

    @Override
    public org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu getSource() {
        return sourceInfo;
    }

    @Override
    public boolean isReady() {
        // Each call builds the store, model, cache, renderer and theme again, replacing the
        // objects that getTile uses.
        dir = new File(path);
        cache = new org.mapsforge.map.model.DisplayModel();
        tileStore = new org.mapsforge.map.reader.MapFile(dir);
        cache.setFixedTileSize(256);
        cache.setUserScaleFactor(0.5F);
        cache.setMaxTextWidthFactor(0.5F);
        cache.setTileSizeMultiple(100);
        renderer = org.mapsforge.map.android.util.AndroidUtil.createTileCache(context, "vectorTiles", 256, 1F, 1.2F);
        engine = new org.mapsforge.map.layer.renderer.DatabaseRenderer(tileStore, org.mapsforge.map.android.graphics.AndroidGraphicFactory.INSTANCE, renderer);
        // If the theme cannot be opened, source is null and that null goes into RenderThemeFuture.
        source = openDataSource(url);
        loader = new RenderThemeFuture(org.mapsforge.map.android.graphics.AndroidGraphicFactory.INSTANCE, source, cache);
        Thread t = new Thread(loader);
        // run() executes the loader on the calling thread, so theme loading has finished before
        // this method returns true.
        t.run();
        return true;
    }

    @Override
    public String name() {
        // These ITileSource members return null or 0; getTile builds the on-disk file names
        // itself.
        return null;
    }

    @Override
    public int ordinal() {
        return 0;
    }

    @Override
    public String getTileRelativeFilenameString(MapTile mapTile) {
        return null;
    }

    @Override
    public Drawable getDrawable(String aFilePath) {
        return null;
    }

    @Override
    public Drawable getDrawable(InputStream aFileInputStream) {
        return null;
    }

    @Override
    public int getMinimumZoomLevel() {
        return minZoom;
    }

    @Override
    public int getMaximumZoomLevel() {
        return maxZoom;
    }

    @Override
    public int getTileSizePixels() {
        return tileSize;
    }
}
