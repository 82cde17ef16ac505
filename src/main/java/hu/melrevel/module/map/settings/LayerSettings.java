/*
 * Preference screen for choosing the base map and switching map layers on and off. loadBaseMap
 * reads the stored base map id, with "1" as default, and looks the layer up. If the layer's file
 * is found under melrevel/eta/layers with the Mapsforge extension, it builds a tile source to
 * obtain that file's render-theme style menu, then rebuilds both preference categories. A new base
 * map, or a change under the style menu's id, clears the vector cache, rebuilds the screen and
 * broadcasts reloadBaseMap. Shape and overlay checkboxes mirror their state into the repository,
 * while theme overlay checkboxes only persist and clear the cache.
 */
package hu.melrevel.module.map.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import hu.melrevel.core.MapFactory;
import hu.melrevel.eta.Eta;
import hu.melrevel.eta.R;
import hu.melrevel.module.common.FileUtils;
import hu.melrevel.module.map.MapSourceType;
import hu.melrevel.module.map.mobillayer.MobilLayerActivity;
import hu.melrevel.module.map.model.Layer;
import hu.melrevel.module.map.service.MapLayerRepository;

import java.util.List;
import java.util.Locale;

import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;

public class LayerSettings extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    PreferenceCategory layerCategory;
    /**
     * Style menu of the current base map. It is non-null only when that map is a Mapsforge file
     * found on the device, and it decides which theme overlays are listed and which extra key
     * counts as a base map change.
     */
    XmlRenderThemeStyleMenu styleMenu;
    SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Must come before loadBaseMap, which looks up categoryMapsKey and categoryLayersKey from
        // this XML; without it, findPreference returns null.
        addPreferencesFromResource(R.xml.layer_preferences);
        loadBaseMap();
    }

    private void loadBaseMap() {
        // The stored value is a layer id written as a string.
        String key = preferences.getString("baseMapKey", "1");
        Layer baseLayer = MapLayerRepository.getInstance(getActivity()).findLayer(key);
        if(baseLayer!=null){
            String mapFile = baseLayer.fileName;
            String mapStyle = baseLayer.getMapsforgeStyle();
            // When the file is not found this is null, and styleMenu keeps whatever value it
            // already had.
            String mapFilePath = FileUtils.findFile("melrevel/eta/layers", mapFile);
            if(mapFilePath!=null && mapFilePath.endsWith(MapSourceType.MAPSFORGE.getExtension())) {
                styleMenu =  MapFactory.createTileSource(6, 22, 256, mapFilePath, mapStyle, Eta.getInstance(), "melrevel/eta/vCache").getSource();
            }
        }
        // Both categories are cleared and rebuilt on every call, so this is the one refresh path
        // after any change.
        buildBaseMapPreference();
        buildLayerPreferences();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is active only while the fragment is in the foreground, so preference
        // changes made while it is paused trigger no reload here.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Reacts to a new base map, or to the key equal to the style menu's id. All other keys,
        // including every layer checkbox, are ignored here.
        if ("baseMapKey".equals(key) ||(styleMenu!=null && styleMenu.getId().equals(key))){
            // Cleared first so that, if the new base map is not Mapsforge, no stale theme overlays
            // are rebuilt. The vector cache is deleted before the map is told to reload.
            styleMenu = null;
            FileUtils.deleteRecursively("melrevel/eta/vCache");
            loadBaseMap();
            Intent i = new Intent("android.intent.action.reloadBaseMap").putExtra("reloadBaseMap", true);
            getActivity().sendBroadcast(i);
        }
    }
    private void buildBaseMapPreference() {
        PreferenceCategory mapCategory = (PreferenceCategory) findPreference("categoryMapsKey");
        mapCategory.removeAll();
        ListPreference baseMapList = new ListPreference(getActivity());
        baseMapList.setKey("baseMapKey");
        List<Layer> baseLayers =  MapLayerRepository.getInstance(getActivity()).getBaseLayers();
        // These are parallel arrays: entry k shows layer k's title and stores its id. For example,
        // a layer with id 7 stores "7" under baseMapKey, which findLayer later receives.
        CharSequence[] entries = new CharSequence[baseLayers.size()];
        CharSequence[] values = new CharSequence[baseLayers.size()];
        int i = 0;
        for(Layer l : baseLayers) {
            entries[i] = l.title;
            values[i] = Long.toString(l.id);
            i++;
        }
        baseMapList.setEntries(entries);
        baseMapList.setEntryValues(values);
        baseMapList.setEnabled(true);
        baseMapList.setPersistent(true);

        String key = preferences.getString("baseMapKey", "1");
        Layer baseLayer = MapLayerRepository.getInstance(getActivity()).findLayer(key);
        // If the stored id matches no layer, the title falls back to OpenStreetMap.
        if(baseLayer!=null)
            baseMapList.setTitle(baseLayer.title);
        else
            baseMapList.setTitle("OpenStreetMap");
        // The default value is applied only when nothing is stored under baseMapKey yet.
        baseMapList.setDefaultValue(key);
        mapCategory.addPreference(baseMapList);

        // The stored layers are listed, added, edited and removed in MobilLayerActivity.
        Preference layerList = new Preference(getActivity());
        layerList.setKey("mobilLayersKey");
        layerList.setTitle("Rétegek kezelése");
        layerList.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Request code 1; onActivityResult checks neither it nor the result code.
                startActivityForResult(new Intent(getActivity(), MobilLayerActivity.class), 1);
                return true;
            }
        });
        mapCategory.addPreference(layerList);
    }

    /** Back from the layer list: the base maps and layers are listed again, and the map reloads to build added layers. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Unlike a base map change, this path leaves the vector cache in place.
        styleMenu = null;
        loadBaseMap();
        getActivity().sendBroadcast(new Intent("android.intent.action.reloadBaseMap").putExtra("reloadBaseMap", true));
    }
    private void buildLayerPreferences() {
        layerCategory = (PreferenceCategory) findPreference("categoryLayersKey");
        layerCategory.removeAll();
        // Shape layers take their checked state from the repository's enabled flag, and each
        // toggle writes it back as 1 or 0. The key is layer_ plus the id, for example layer_12.
        for(final Layer layer: MapLayerRepository.getInstance(getActivity()).getShapeLayers(true)) {
            CheckBoxPreference shapeLayer = new CheckBoxPreference(getActivity());
            shapeLayer.setKey("layer_" + Long.toString(layer.id));
            shapeLayer.setPersistent(true);
            shapeLayer.setTitle(layer.title);
            shapeLayer.setChecked(layer.enabled);
            shapeLayer.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    int enabled = (Boolean) o ? 1 : 0;
                    MapLayerRepository.getInstance(getActivity()).updateLayerEnabled(layer.id, enabled);
                    return true;
                }
            });
            layerCategory.addPreference(shapeLayer);
        }
        /*  Rögzített pont,vonal,poligon létrehozáasa    */
        //region
        CheckBoxPreference pontPref = new CheckBoxPreference(getActivity());
        // These three recorded-data checkboxes only persist their boolean under their keys; no
        // change listener is attached to them.
        pontPref.setKey("recordedPointsKey");
        pontPref.setPersistent(true);
        pontPref.setTitle(getActivity().getResources().getString(R.string.recordedPoints));
        layerCategory.addPreference(pontPref);

        CheckBoxPreference vonalPref = new CheckBoxPreference(getActivity());
        vonalPref.setKey("recordedLinesKey");
        vonalPref.setPersistent(true);
        vonalPref.setTitle(getActivity().getResources().getString(R.string.recordedLines));
        layerCategory.addPreference(vonalPref);

        CheckBoxPreference poligonPref = new CheckBoxPreference(getActivity());
        poligonPref.setKey("recordedPolygonsKey");
        poligonPref.setPersistent(true);
        poligonPref.setTitle(getActivity().getResources().getString(R.string.recordedPolygons));
        layerCategory.addPreference(poligonPref);
        //endregion
        for(final Layer layer: MapLayerRepository.getInstance(getActivity()).getOverlayLayers(true)) {
            // Overlay checkboxes get no setChecked, so they show the value stored under layer_
            // plus the id. Toggles are still mirrored into the repository.
            CheckBoxPreference p = new CheckBoxPreference(getActivity());
            p.setKey("layer_" + Long.toString(layer.id));
            p.setPersistent(true);
            p.setTitle(layer.title);
            p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    int enabled = (Boolean) o ? 1 : 0;
                    MapLayerRepository.getInstance(getActivity()).updateLayerEnabled(layer.id, enabled);
                    return true;
                }
            });
            layerCategory.addPreference(p);
        }
        /*  Mapsforge overlay tartalomtípusok létrehozása */
       if(styleMenu!=null) {
           // Theme titles are chosen by the device language code, for example hu or en.
           String language = Locale.getDefault().getLanguage();
           String defaultLayerId = styleMenu.getDefaultValue();
           // Only the overlays of the style menu's default layer are listed.
           for(XmlRenderThemeStyleLayer pf :  styleMenu.getLayer(defaultLayerId).getOverlays()){
               CheckBoxPreference p2 = new CheckBoxPreference(getActivity());
               p2.setKey(pf.getId());
               p2.setPersistent(true);
               p2.setTitle(pf.getTitle(language));
               // The theme's default state is applied only when no preference with this id is
               // already on the screen.
               if(findPreference(pf.getId())==null)
                   p2.setChecked(pf.isEnabled());
               p2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                   @Override
                   public boolean onPreferenceChange(Preference preference, Object o) {
                       // Deletes the vector cache directory; returning true lets the new value be
                       // stored.
                       FileUtils.deleteRecursively("melrevel/eta/vCache");
                       return true;
                   }
               });
               layerCategory.addPreference(p2);
           }
       }
    }
}
