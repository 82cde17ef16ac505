/*
 * Tests the add-layer screen with zip files on mounted external storage. The first test writes a
 * one-feature polygon shapefile, zips its three parts, picks the zip through FilePicker and feeds
 * the picker's result back to the add screen; saving must unpack the files into the layers folder
 * and store a SHAPE layer with polygon colours. The second test types the path of a zip holding
 * only a text file and checks that the save still finishes the screen.
 */
package hu.melrevel.module.map.mobillayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import hu.melrevel.eta.R;
import hu.melrevel.module.filepicker.FilePicker;
import hu.melrevel.module.map.model.Layer;
import hu.melrevel.module.map.service.MapLayerRepository;
import hu.melrevel.overlay.ShapeFixture;
import hu.melrevel.overlay.ShapeLayerTest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Adding a shapefile layer: a zip picked with FilePicker is unpacked into the layers folder and stored as a SHAPE layer. */
@RunWith(RobolectricTestRunner.class)
public class MobilLayerAddActivityTest {

    @Test
    public void importsZippedShapefile() throws Exception {
        File src = new File(Environment.getExternalStorageDirectory(), "src");
        // Writes erdo.shp, erdo.shx and erdo.dbf into src with one record of two attribute values.
        ShapeFixture.write(src, "erdo", 5, ShapeLayerTest.POLYGON, new String[][] { { "Erdő", "12.25" } });
        File zip = new File(Environment.getExternalStorageDirectory(), "Download/erdo.zip");
        zip.getParentFile().mkdirs();
        // Only the three shapefile parts go into the zip, each under its bare file name.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String ext : new String[] { ".shp", ".shx", ".dbf" }) {
                out.putNextEntry(new ZipEntry("erdo" + ext));
                try (FileInputStream in = new FileInputStream(new File(src, "erdo" + ext))) {
                    in.transferTo(out);
                }
            }
        }

        MobilLayerAddActivity add = Robolectric.buildActivity(MobilLayerAddActivity.class, new Intent().putExtra("search", "q")).setup().get();
        ((Spinner) add.findViewById(R.id.type)).setSelection(3);
        // Lets the spinner's posted selection callback run before the title and file are set.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) add.findViewById(R.id.title)).setText("Erdők");
        add.onFileOpenClick(null);
        Intent pick = shadowOf(add).getNextStartedActivity();
        FilePicker picker = Robolectric.buildActivity(FilePicker.class, pick).setup().get();
        ListView files = picker.getListView();
        // Opens the Download folder first, then picks the zip inside it; the inner loop runs past
        // the end of the adapter if a name is missing.
        for (String name : new String[] { "Download/", "erdo.zip" }) {
            int i = 0;
            while (!name.equals(files.getAdapter().getItem(i))) i++;
            shadowOf(files).performItemClick(i);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Hands the picker's result intent back to the add screen as if it had returned, so the
        // file field gets the chosen path.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(zip.getAbsolutePath(), ((TextView) add.findViewById(R.id.file)).getText().toString());

        add.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // The .dbf part, unpacked from the zip, must now be in the layers folder.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "melrevel/eta/layers/erdo.dbf").exists());
        Layer stored = null;
        // Finds the saved layer by its title; if several match, the last one is kept.
        for (Layer layer : MapLayerRepository.getInstance(add).getAllLayers()) {
            stored = "Erdők".equals(layer.title) ? layer : stored;
        }
        assertEquals("SHAPE", stored.type);
        assertEquals("erdo", stored.fileName);
        // A polygon layer is saved with fill colour 0 and a black outline.
        assertEquals("polygon: no fill", "0", stored.fillColor);
        assertEquals("#000000", stored.outlineColor);
        // The screen returns result code 1 and closes after a successful save.
        assertEquals(1, shadowOf(add).getResultCode());
        assertTrue(add.isFinishing());
    }

    @Test
    public void zipWithoutShapefileDoesNotStopTheSave() throws Exception {
        File zip = new File(Environment.getExternalStorageDirectory(), "Download/jegyzet.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The only entry is an empty text file, so the zip contains no shapefile.
            out.putNextEntry(new ZipEntry("jegyzet.txt"));
        }
        MobilLayerAddActivity add = Robolectric.buildActivity(MobilLayerAddActivity.class, new Intent().putExtra("search", "q")).setup().get();
        ((Spinner) add.findViewById(R.id.type)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) add.findViewById(R.id.title)).setText("Jegyzet");
        ((TextView) add.findViewById(R.id.file)).setText(zip.getAbsolutePath());
        // The path was typed into the file field directly; the save must still end by finishing
        // the screen.
        add.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertTrue(add.isFinishing());
    }
}
