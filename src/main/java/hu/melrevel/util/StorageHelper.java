package hu.melrevel.util;

import android.content.Context;

import java.io.File;

import hu.melrevel.module.common.FileUtils;

public class StorageHelper {

    /**
     * The asset copied to filesDir/folder/name; with overwrite an existing copy is replaced.
     */
    public static File resolveFile(Context context, String name, String folder, boolean overwrite) {
        if (overwrite) {
            new File(new File(context.getFilesDir(), folder), name).delete();
        }
        return FileUtils.extractAsset(context, name, folder);
    }
}
