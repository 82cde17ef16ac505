/*
 * Writes one rendered tile to disk on an AsyncTask worker. getTile starts it with the bitmap and
 * target path. writeTile compresses the bitmap, writes the bytes to the path plus .tmp and renames
 * that file to the path, so the final name appears only after all bytes are written. onPostExecute
 * forwards the result to onResult, which is empty here.
 */
package hu.melrevel.map.tiles;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

class TileSaveTask extends AsyncTask<Object, Integer, Boolean> {

    final VectorTileSource tileSource;

    TileSaveTask(final VectorTileSource vectorTileDef) {
        tileSource = vectorTileDef;
    }

    /** Callback */
    protected void onResult(Boolean result) {

    }

    /** Progress reporting */
    protected void reportProgress(Integer... progress) {
        // Calls the base AsyncTask method directly; calling the overridden onProgressUpdate would
        // loop back into this method.
        super.onProgressUpdate(progress);
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        return writeTile(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onResult(result);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) { reportProgress(progress); }

    protected Boolean writeTile(Object... params) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            org.mapsforge.core.graphics.Bitmap bitmap = (org.mapsforge.core.graphics.Bitmap) params[0];
            bitmap.compress(baos);

            byte[] bytes = baos.toByteArray();
            File file = new File((String) params[1] + ".tmp");
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(bytes);
            }
            file.renameTo(new File((String) params[1]));
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Returns true even after a caught error, which only prints a stack trace.
        return true;
    }
}
