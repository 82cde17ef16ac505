/*
 * Tests the map's layer settings against a mapsforge base map registered through the layer
 * repository. setUp writes a header-only map file, stores it as a layer and makes it the base map
 * in the default preferences. The style-layer checkboxes come from that map's render theme, and
 * unchecking one both changes the theme's active categories and clears the rendered tiles. The
 * layer list flow opens the editor, saves a new title, starts the add screen and removes the
 * layer, after which the settings lose their style layers and a reload broadcast goes out. Two
 * smaller tests cover leaving the map settings and editing a shape layer whose file is absent.
 */
package hu.melrevel.module.map.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import hu.melrevel.core.MapFactory;
import hu.melrevel.eta.Eta;
import hu.melrevel.eta.R;
import hu.melrevel.eta.settings.SettingsActivity;
import hu.melrevel.map.tiles.VectorTileSource;
import hu.melrevel.module.map.mobillayer.MobilLayerActivity;
import hu.melrevel.module.map.mobillayer.MobilLayerAddActivity;
import hu.melrevel.module.map.mobillayer.MobilLayerConfigActivity;
import hu.melrevel.module.map.model.Layer;
import hu.melrevel.module.map.service.MapLayerRepository;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The map's layer settings: the render theme's style layers, and the layer list reached from them; the map settings screen. */
@RunWith(RobolectricTestRunner.class)
public class LayerSettingsTest {
    File mapFile = new File(Environment.getExternalStorageDirectory(), "melrevel/eta/layers/erdo.n4g");
    Layer layer = new Layer();

    /** A mapsforge map file (format 3) with a header only, as the base map, stored by its bare name. */
    @Before
    public void setUp() throws Exception {
        // The bytes before the last two longs add up to 96, and 96 plus 5 gives the 101 that is
        // both allocated here and written as the file size.
        ByteBuffer map = ByteBuffer.allocate(101).put("mapsforge binary OSM".getBytes()).putInt(72).putInt(3).putLong(101)
                .putLong(1500000000000L).putInt(47490000).putInt(19490000).putInt(47510000).putInt(19510000).putShort((short) 256)
                .put((byte) 8).put("Mercator".getBytes()).put((byte) 0).putShort((short) 0).putShort((short) 0)
                .put((byte) 1).put((byte) 14).put((byte) 6).put((byte) 22).putLong(96).putLong(5);
        // The layers folder may not exist on a fresh external storage, so it is created before
        // writing.
        mapFile.getParentFile().mkdirs();
        Files.write(mapFile.toPath(), map.array());
        layer.title = "Erdő";
        layer.type = "MAPSFORGE";
        layer.fileName = "erdo.n4g";
        layer.style = "MELREVEL";
        MapLayerRepository repo = MapLayerRepository.getInstance(Eta.getInstance());
        repo.addLayer(layer);
        // Takes the id from the stored row with this file name; with several such rows the last
        // one wins, and with none layer.id keeps its prior value.
        for (Layer l : repo.getAllLayers()) {
            layer.id = "erdo.n4g".equals(l.fileName) ? l.id : layer.id;
        }
        // Making this layer the base map ties the style-layer preferences to it, which is why
        // removing it later empties them.
        PreferenceManager.getDefaultSharedPreferences(Eta.getInstance()).edit().putString("baseMapKey", layer.id.toString()).commit();
    }

    private LayerSettings open(LayerSettingsActivity activity) {
        // LayerSettingsActivity places its fragment in android.R.id.content, so after setup it is
        // looked up there.
        return (LayerSettings) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private Set categories() {
        // Builds a fresh tile source on each call so the categories reflect the theme's current
        // state; the zooms 6 and 22 and the size 256 match the map file's header.
        VectorTileSource source = (VectorTileSource) MapFactory.createTileSource(6, 22, 256, mapFile.getPath(), "renderthemes/melrevel.xml", Eta.getInstance(), "melrevel/eta/vCache");
        return source.getCategories(source.getSource());
    }

    @Test
    public void styleLayersListedAndApplied() throws Exception {
        // An empty placeholder tile in the vector cache; its deletion is how the test sees that
        // rendered tiles were dropped.
        File tile = new File(Environment.getExternalStorageDirectory(), "melrevel/eta/vCache/vectorTiles/14/1/1.png");
        tile.getParentFile().mkdirs();
        tile.createNewFile();
        CheckBoxPreference water = (CheckBoxPreference) open(Robolectric.buildActivity(LayerSettingsActivity.class).setup().get()).findPreference("vizek");
        assertEquals("Vizek", water.getTitle());
        assertTrue(water.isChecked());
        assertEquals(Set.of("utak", "vizek"), categories());

        // Preference.setChecked does not call the change listener, so the listener is called
        // first, as a click would, and its true return means the change is accepted.
        assertTrue(water.getOnPreferenceChangeListener().onPreferenceChange(water, false));
        water.setChecked(false);
        assertFalse("the map's rendered tiles are dropped", tile.exists());
        assertEquals(Set.of("utak"), categories());
    }

    @Test
    public void layerListOpensEditorAddAndRemove() {
        LayerSettingsActivity settings = Robolectric.buildActivity(LayerSettingsActivity.class).setup().get();
        Preference manage = open(settings).findPreference("mobilLayersKey");
        manage.getOnPreferenceClickListener().onPreferenceClick(manage);
        Intent started = shadowOf(settings).getNextStartedActivity();
        MobilLayerActivity list = Robolectric.buildActivity(MobilLayerActivity.class, started).setup().get();
        ListView rows = list.getListView();
        int pos = 0;
        while (!layer.id.equals(((Layer) rows.getAdapter().getItem(pos)).id)) pos++;

        shadowOf(rows).performItemClick(pos);
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(layer.id.longValue(), edit.getLongExtra("id", 0));
        MobilLayerConfigActivity config = Robolectric.buildActivity(MobilLayerConfigActivity.class, edit).setup().get();
        ((EditText) config.findViewById(R.id.title)).setText("Erdészeti");
        config.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // Result code 1 is Activity.RESULT_FIRST_USER; the list updates from the returned intent,
        // so the same row then shows the new title.
        shadowOf(list).receiveResult(edit, 1, shadowOf(config).getResultIntent());
        assertEquals("Erdészeti", ((Layer) rows.getAdapter().getItem(pos)).title);

        // Menu item 0 is the one that starts the add screen.
        shadowOf(list).clickMenuItem(0);
        assertEquals(MobilLayerAddActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        int count = rows.getAdapter().getCount();
        // Builds the row view and clicks its remove button, which deletes the layer from both the
        // adapter and the repository.
        rows.getAdapter().getView(pos, null, rows).findViewById(R.id.remove).performClick();
        assertEquals(count - 1, rows.getAdapter().getCount());
        assertNull(MapLayerRepository.getInstance(list).getLayer(layer.id.toString()));

        assertTrue(open(settings).findPreference("vizek") != null);
        // Returning from the list with code 0 and no data still makes the settings rebuild their
        // preferences.
        shadowOf(settings).receiveResult(started, 0, null);
        assertNull("listed again without the removed map's style layers", open(settings).findPreference("vizek"));
        // Takes the first broadcast sent during the test as the reload request.
        Intent reload = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("the map rebuilds its layers", "android.intent.action.reloadBaseMap", reload.getAction());
    }

    @Test
    public void mapSettingsLeftThenAPreferenceChanges() {
        Intent in = new Intent(Eta.getInstance(), SettingsActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, MapSettings.class.getName());
        // Runs the map settings screen through its whole lifecycle so that it is destroyed before
        // the write below.
        Robolectric.buildActivity(SettingsActivity.class, in).setup().pause().stop().destroy();
        // A preference change after the screen is gone must still commit without throwing.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(Eta.getInstance()).edit().putString("wmsHost", "localhost").commit());
    }

    @Test
    public void shapeLayerEditorOpensWhenItsFileIsGone() {
        layer.type = "SHAPE";
        layer.fileName = "utak";
        layer.sequence = 1;
        // Turns the stored layer into a shape layer named "utak", for which no shapefile exists in
        // the layers folder.
        MapLayerRepository.getInstance(Eta.getInstance()).updateLayer(layer);
        Intent edit = new Intent().putExtra("id", layer.id.longValue());
        // The editor still opens and shows the stroke colour control used by shape layers.
        assertEquals(View.VISIBLE, Robolectric.buildActivity(MobilLayerConfigActivity.class, edit).setup().get().findViewById(R.id.strokeColor).getVisibility());
    }
}
