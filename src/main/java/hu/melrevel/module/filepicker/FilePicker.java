/*
 * Each call to show replaces the folder, the file list and the adapter, so the row positions
 * always match the folder on screen. A tap either moves to the parent, opens a subfolder through
 * show, or ends the activity with the chosen file.
 */
package hu.melrevel.module.filepicker;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists a folder (first external storage) through the filter set before the start; a folder opens,
 * a file is returned with RESULT_OK in the "selectedFile" extra as its absolute path.
 */
public class FilePicker extends ListActivity {
    /**
     * Static, so the caller sets it before the activity starts; a null filter lets listFiles
     * return every entry.
     */
    private static FileFilter fileFilter;
    private File folder;
    private List<File> files = new ArrayList<>();

    public static void setFileFilter(FileFilter filter) {
        fileFilter = filter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        show(Environment.getExternalStorageDirectory());
    }

    private void show(File dir) {
        folder = dir;
        files = new ArrayList<>();
        // listFiles returns null when the folder cannot be read, and the list then shows only the
        // ".." row.
        File[] list = dir.listFiles(fileFilter);
        if (list != null) {
            // Files compare by path name, so entries appear in name order with folders and files
            // mixed.
            Arrays.sort(list);
            files.addAll(Arrays.asList(list));
        }
        List<String> names = new ArrayList<>();
        // The ".." row exists only below the root and shifts every file row down by one.
        if (dir.getParentFile() != null) {
            names.add("..");
        }
        for (File f : files) {
            names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
        }
        setTitle(dir.getPath());
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The post-decrement turns the list position into a files index: with a ".." row, position
        // 0 goes up and position 3 becomes files index 2. At the root the && stops early and the
        // position is used unchanged.
        if (folder.getParentFile() != null && position-- == 0) {
            show(folder.getParentFile());
        } else if (files.get(position).isDirectory()) {
            show(files.get(position));
        } else {
            setResult(Activity.RESULT_OK, new Intent().putExtra("selectedFile", files.get(position).getAbsolutePath()));
            finish();
        }
    }
}
