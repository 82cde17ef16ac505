/*
 * Copies, finds, unpacks and deletes files in two places: the app's private files directory
 * (extractAsset, deleteFromFilesDir) and shared external storage (findFile, unzip,
 * deleteRecursively). The external helpers take paths relative to the external storage root, while
 * findFile first tries the name as given and then a SECONDARY_STORAGE location. Caught I/O errors
 * are printed rather than thrown.
 */
package hu.melrevel.module.common;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Eta applikáció.
 *
 * FileUtils osztály.
 * A fájlkezelő szolgáltatások gyűjteménye.
 *
 */
public class FileUtils {

    /**
     * Copies an asset into filesDir/outputFolder only once; if a file of that name already exists,
     * it is returned without copying, so a changed asset is not refreshed. On an I/O error the
     * partial file is deleted and null is returned. mkdir creates a single level, so
     * outputFolder's parent must already exist.
     */
    public static File extractAsset(Context context, String assetName, String outputFolder) {
        File dir = new File(context.getFilesDir(), outputFolder);
        if (!dir.exists()) {
            dir.mkdir();
        }

        File file = new File(dir.getPath() + "/" + assetName);
        if (!file.exists()) {
            try (InputStream is = context.getAssets().open(assetName);
                 OutputStream os = new FileOutputStream(file)) {

                int read;
                byte[] bytes = new byte[1024];

                // read returns -1 at the end of the stream, which ends the loop, and the 1024-byte
                // buffer keeps memory use fixed whatever the asset size.
                while ((read = is.read(bytes)) > 0) {
                    os.write(bytes, 0, read);
                }
            } catch (IOException e) {
                e.printStackTrace();
                file.delete();
                file = null;
            }
        }

        return file;
    }

    /**
     * Returns the first existing path among fileName as given,
     * SECONDARY_STORAGE/folderName/fileName and externalStorageRoot/folderName/fileName. It
     * returns null when none of them exists or fileName is null.
     */
    public static String findFile(String folderName, String fileName) {
        String result = null;
        if(fileName != null) {
            File f;
            if((f = new File(fileName)).exists()) {
                result = f.getPath();
            }
            else {
                String secondaryStorage = System.getenv("SECONDARY_STORAGE");
                if((f = new File(secondaryStorage + "/" + folderName + "/" + fileName)).exists()) {
                    result = f.getPath();
                }
                else {
                    String externalStorage = Environment.getExternalStorageDirectory().getPath();
                    if((f = new File(externalStorage + "/" + folderName + "/" + fileName)).exists()) {
                        result = f.getPath();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the names of entries that fall inside the target folder, including ones skipped
     * because they already exist and overwrite is false. Directory entries are made with mkdirs,
     * while file entries need their parent directory to exist already, which holds when the
     * archive lists directories before their files. An IOException stops the run and returns the
     * names gathered so far.
     */
    public static List<String> unzip(String zipFile, String location, boolean overwrite) {
        List<String> result = new ArrayList<>();
        try (ZipInputStream zipInput = new ZipInputStream(new FileInputStream(zipFile))) {
            int size;
            byte[] buffer = new byte[2048];

            // The target is canonicalised once so the prefix check compares resolved paths; an
            // entry such as "../a" resolves above the target and is skipped. The appended
            // separator stops a sibling folder such as location2 from passing as inside location.
            String targetDir = new File(Environment.getExternalStorageDirectory() + File.separator + location).getCanonicalPath();

            for (ZipEntry zipEntry = zipInput.getNextEntry(); zipEntry != null; zipEntry = zipInput.getNextEntry()) {
                String filePath = Environment.getExternalStorageDirectory() + File.separator + location + File.separator + zipEntry.getName();
                File f = new File(filePath);

                // Skip entries that would end up outside the target folder.
                if (!f.getCanonicalPath().startsWith(targetDir + File.separator)) {
                    continue;
                }
                result.add(zipEntry.getName());

                if (f.exists()) {
                    if (!overwrite) {
                        continue;
                    } else {
                        f.delete();
                    }
                }

                if (!zipEntry.isDirectory()) {
                    try (BufferedOutputStream bufferOutputStream = new BufferedOutputStream(new FileOutputStream(filePath), buffer.length)) {
                        // Reading from a ZipInputStream returns -1 at the end of the current
                        // entry, not of the archive, so each pass copies exactly one entry.
                        while ((size = zipInput.read(buffer, 0, buffer.length)) != -1) {
                            bufferOutputStream.write(buffer, 0, size);
                        }
                    }
                } else {
                    f.mkdirs();
                }
                zipInput.closeEntry();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Empties the directory at a path relative to the external storage root, depth first: files
     * are deleted, and each subdirectory is deleted once its own contents are gone. The top
     * directory is kept, and nothing happens when the path is a file or is missing. A null from
     * list, which signals an I/O error, is also treated as nothing to delete.
     */
    public static void deleteRecursively(String fileOrDirectory) {
        File fileOrDir = new File(Environment.getExternalStorageDirectory(), fileOrDirectory);
        if (!fileOrDir.isDirectory()) {
            return;
        }

        String[] children = fileOrDir.list();
        if(children != null) {
            for (int i = 0; i < children.length; i++) {
                File actDir = new File(fileOrDir, children[i]);
                if (actDir.isFile()) {
                    actDir.delete();
                } else if (actDir.isDirectory()) {
                    deleteRecursively(fileOrDirectory + "/" + children[i]);
                    actDir.delete();
                }
            }
        }
    }

    /**
     * Törli a fájlt.
     *
     * @param context A környezet.
     * @param fileName A fájl neve.
     * @param outputFolder A fájl könyvtára.
     */
    public static void deleteFromFilesDir(Context context, String fileName, String outputFolder)
    {
        // Does nothing if the folder or the file is missing, and the folder itself remains even
        // when the deletion empties it.
        File dir = new File(context.getFilesDir(), outputFolder);

        if (dir.exists()) {
            File file = new File(dir.getPath() + "/" + fileName);
            if (file.exists()) {
                file.delete();
            }
        }
    }
}
