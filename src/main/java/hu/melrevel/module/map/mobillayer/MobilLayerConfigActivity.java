/*
 * Edits an existing layer loaded by the id extra. The editable parts are its title, its position
 * among layers of the same type, and settings that depend on its type. onCreate shows only the
 * controls that apply to the layer's source type and, for shape files, to their geometry, and
 * preselects them from the stored values. Saving copies the settings back into the same Layer
 * object, moves it to the chosen sequence and updates it through MapLayerRepository, then returns
 * the search text received at start.
 */
package hu.melrevel.module.map.mobillayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import hu.melrevel.core.MapFactory;
import hu.melrevel.eta.R;
import hu.melrevel.module.map.MapSourceType;
import hu.melrevel.module.map.RenderTheme;
import hu.melrevel.module.map.model.Layer;
import hu.melrevel.module.map.service.MapLayerRepository;

import java.util.Arrays;
import java.util.List;

public class MobilLayerConfigActivity extends Activity {

    private String searchText;
    /**
     * Read with a default of -1 and passed to the repository as a string. onCreate uses the loaded
     * layer without a null check, so the id must name an existing layer.
     */
    private Long layerId;
    private Layer layer;
    private EditText titleInput;
    private SeekBar opacitySeekBar;
    private Spinner strokeColorSpinner;
    private Spinner fillColorSpinner;
    private Spinner styleSpinner;
    private Spinner sequenceSpinner;
    /**
     * Enum names parallel to the style labels. It is filled only in the Mapsforge branch, and save
     * reads it only for Mapsforge layers.
     */
    private String[] styleValues;

    private boolean finishWithResult() {
        Intent i = new Intent();
        i.putExtra("search", searchText);
        setResult(Activity.RESULT_FIRST_USER, i);
        super.finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        // The result is set before the default back handling closes the activity.
        finishWithResult();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobil_layer_config);
        Intent intent = getIntent();
        searchText = intent.getStringExtra("search");
        layerId = intent.getLongExtra("id", -1);
        layer = MapLayerRepository.getInstance(this).getLayer(Long.toString(layerId));

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        titleInput = (EditText) findViewById(R.id.title);
        strokeColorSpinner = (Spinner) findViewById(R.id.strokeColor);
        fillColorSpinner = (Spinner) findViewById(R.id.fillColor);
        opacitySeekBar = (SeekBar) findViewById(R.id.seekBar);
        styleSpinner = (Spinner) findViewById(R.id.mapsforgeStyle);
        sequenceSpinner = (Spinner) findViewById(R.id.sequence);

        // Sequence choices run from 1 to the number of layers of this type. With 3 such layers the
        // spinner offers 1, 2 and 3, and a stored sequence of 2 selects position 1.
        int sequenceLen = MapLayerRepository.getInstance(this).countLayersByType(layer.type);
        Integer[] sequences = new Integer[sequenceLen];
        for (int i = 0; i < sequenceLen; i++) {
            sequences[i] = i + 1;
        }
        ArrayAdapter<Integer> sequenceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, sequences);
        sequenceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sequenceSpinner.setAdapter(sequenceAdapter);
        // Sequence is 1-based while spinner positions are 0-based, hence minus one here and plus
        // one on save.
        sequenceSpinner.setSelection(layer.sequence - 1);

        titleInput.setText(layer.title);
        switch (MapSourceType.valueOf(layer.type)) {
            case SHAPE:
                // Colour spinner positions are indexes into colorValues. fillColor holds the fill
                // colour and outlineColor the stroke colour.
                List<String> list = Arrays.asList(getResources().getStringArray(R.array.colorValues));
                strokeColorSpinner.setSelection(list.indexOf(layer.outlineColor));
                fillColorSpinner.setSelection(list.indexOf(layer.fillColor));
                opacitySeekBar.setProgress(layer.opacity);

                styleSpinner.setVisibility(View.GONE);
                findViewById(R.id.mapsforgeStyleTitle).setVisibility(View.GONE);

                // Point and PolyLine shape layers hide stroke colour and opacity; other shape
                // geometries, and a layer whose .shp is not found, keep every control.
                String shapeType = MapFactory.getShapeTypeName("melrevel/eta/layers", layer.fileName);
                switch (String.valueOf(shapeType)) {
                    case "Point":
                    case "PolyLine":
                        strokeColorSpinner.setVisibility(View.GONE);
                        opacitySeekBar.setVisibility(View.GONE);
                        findViewById(R.id.strokeColorTitle).setVisibility(View.GONE);
                        findViewById(R.id.seekBarTitle).setVisibility(View.GONE);
                        break;

                }
                break;
            case MAPSFORGE:
                // Mapsforge layers show only title and render theme. The sequence spinner is
                // hidden but keeps the selection set above, so saving writes the same sequence
                // back.
                strokeColorSpinner.setVisibility(View.GONE);
                fillColorSpinner.setVisibility(View.GONE);
                opacitySeekBar.setVisibility(View.GONE);
                sequenceSpinner.setVisibility(View.GONE);

                findViewById(R.id.strokeColorTitle).setVisibility(View.GONE);
                findViewById(R.id.fillColorTitle).setVisibility(View.GONE);
                findViewById(R.id.seekBarTitle).setVisibility(View.GONE);
                findViewById(R.id.sequenceTitle).setVisibility(View.GONE);

                // Labels and styleValues are filled in RenderTheme.values() order, and the index
                // from getIdByName is used as a position in that order.
                String[] styles = new String[RenderTheme.values().length];
                styleValues = new String[RenderTheme.values().length];

                int i = 0;
                for (RenderTheme renderTheme : RenderTheme.values()) {
                    styles[i] = renderTheme.getLabel();
                    styleValues[i] = renderTheme.toString();
                    i++;
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, styles);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                styleSpinner.setAdapter(adapter);

                // With no stored style the spinner stays on its first entry, and save writes that
                // entry.
                if (layer.style != null) {
                    styleSpinner.setSelection(RenderTheme.getIdByName(layer.style));
                }
                break;
            case BASE_MBTILES:
                sequenceSpinner.setVisibility(View.GONE);
                findViewById(R.id.sequenceTitle).setVisibility(View.GONE);
                // falls through: base tiles also hide the overlay settings
            case OVERLAY_MBTILES:
                // Tile layers show only the title, plus the sequence for overlay tiles. Types with
                // no case in this switch keep every control visible.
                styleSpinner.setVisibility(View.GONE);
                strokeColorSpinner.setVisibility(View.GONE);
                fillColorSpinner.setVisibility(View.GONE);
                opacitySeekBar.setVisibility(View.GONE);
                findViewById(R.id.mapsforgeStyleTitle).setVisibility(View.GONE);
                findViewById(R.id.strokeColorTitle).setVisibility(View.GONE);
                findViewById(R.id.fillColorTitle).setVisibility(View.GONE);
                findViewById(R.id.seekBarTitle).setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_mobil_layer_config, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case (android.R.id.home):
                onBackPressed();
                break;
            case (R.id.action_save):
                // Spinner positions map back to colour strings through the same colorValues array
                // used to preselect them in onCreate.
                List<String> list = Arrays.asList(getResources().getStringArray(R.array.colorValues));
                switch (MapSourceType.valueOf(layer.type)) {
                    case SHAPE:
                        layer.fillColor = list.get(fillColorSpinner.getSelectedItemPosition());
                        layer.outlineColor = list.get(strokeColorSpinner.getSelectedItemPosition());
                        layer.opacity = opacitySeekBar.getProgress();
                        break;
                    case MAPSFORGE:
                        layer.style = styleValues[styleSpinner.getSelectedItemPosition()];
                        break;
                }
                // Title and sequence are written for every type, even when the sequence control is
                // hidden.
                layer.title = titleInput.getText().toString();
                layer.sequence = sequenceSpinner.getSelectedItemPosition() + 1;

                // moveLayer (LayerDao.moveLayer) runs before updateLayer (LayerDao.update), and
                // both receive the same edited object.
                MapLayerRepository.getInstance(this).moveLayer(layer);
                MapLayerRepository.getInstance(this).updateLayer(layer);
                finishWithResult();
        }

        return true;
    }
}
