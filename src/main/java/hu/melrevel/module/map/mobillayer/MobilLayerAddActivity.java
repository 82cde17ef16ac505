/*
 * Imports a file-based map layer. The user picks a source type, enters a title, chooses a file
 * through FilePicker and saves it as a new Layer. The type spinner sets the file filter, and the
 * chosen path lives only in fileLabel's text, which the save step checks against the openFile
 * placeholder. On save, Mapsforge layers get a default render theme, while shape archives are
 * unzipped and given default colours. The layer is then inserted through MapLayerRepository and
 * the activity hands back the search text it was started with.
 */
package hu.melrevel.module.map.mobillayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import hu.melrevel.core.MapFactory;
import hu.melrevel.eta.R;
import hu.melrevel.module.common.FileUtils;
import hu.melrevel.module.filepicker.FilePicker;
import hu.melrevel.module.map.MapSourceType;
import hu.melrevel.module.map.RenderTheme;
import hu.melrevel.module.map.model.Layer;
import hu.melrevel.module.map.service.MapLayerRepository;

import java.io.File;
import java.io.FileFilter;

/**
 * Maps layer import activity.
 */
public class MobilLayerAddActivity extends Activity {

    /**
     * Search text taken from the starting intent and returned unchanged in the result.
     */
    private String searchText;
    /**
     * Layer filled in by the save action; it is created empty in onCreate.
     */
    private Layer layer;
    private EditText titleInput;
    private TextView fileLabel;
    private Spinner typeSpinner;
    /**
     * Enum names parallel to the spinner labels, so a spinner position indexes straight into this
     * array.
     */
    private String[] typeValues;

    /**
     * Create a file name filter based on file extension
     * @param extension file extension
     * @return file name filter
     */
    private FileFilter createFileFilter(final String extension) {
        return new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Equivalent to canRead && (isDirectory || (isFile && name ends with extension)). Readable
                // directories stay visible for navigation, and unreadable entries never pass.
                return !(!file.canRead() || !file.isDirectory() && (!file.isFile() || !file.getName().endsWith(extension)));
            }
        };
    }

    /**
     * Sends back RESULT_FIRST_USER with the search extra, then finishes; it always returns true.
     */
    private boolean finishWithResult() {
        Intent i = new Intent();
        i.putExtra("search",searchText);
        setResult(Activity.RESULT_FIRST_USER, i);
        super.finish();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one onFileOpenClick uses for FilePicker. A cancelled or empty
        // result leaves the label as it was.
        switch(requestCode) {
            case (1):
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        String fn = data.getStringExtra("selectedFile");
                        fileLabel.setText(fn);
                    }
                }
                break;
        }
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
        setContentView(R.layout.activity_mobil_layer_add);
        Intent intent = getIntent();
        searchText = intent.getStringExtra("search");

        // Labels and typeValues are filled in the same loop, so index i names the same source type
        // in both.
        String[] labels = new String[MapSourceType.getFileBasedTypes().length];
        typeValues = new String[MapSourceType.getFileBasedTypes().length];

        int i = 0;
        for (MapSourceType sourceType : MapSourceType.getFileBasedTypes()) {
            labels[i] = sourceType.getDisplayName();
            typeValues[i] = sourceType.toString();
            i++;
        }

        typeSpinner = (Spinner) findViewById(R.id.type);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Changing the type resets the label to the placeholder, so save rejects the layer
                // until a file is picked under the new type's filter.
                fileLabel.setText(getString(R.string.openFile));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        titleInput = (EditText) findViewById(R.id.title);
        fileLabel = (TextView) findViewById(R.id.file);

        layer = new Layer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_mobil_layer_config, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The filter is set on FilePicker statically before the picker starts, built from the
     * extension of the currently selected type. This activity's class name is passed under the
     * "class" key.
     */
    public void onFileOpenClick(View label) {
        Intent intent = new Intent(this, FilePicker.class);
        FilePicker.setFileFilter(createFileFilter(MapSourceType.getExtensionByName(typeValues[typeSpinner.getSelectedItemPosition()])));
        Bundle bundle = new Bundle();
        bundle.putString("class", this.getClass().getName());
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case (android.R.id.home):
                onBackPressed();
                break;
            case (R.id.action_save):
                // An empty title shows an alert and breaks out without saving. A title of only
                // spaces passes this check.
                if ("".equals(titleInput.getText().toString())) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle(R.string.alert).setMessage(R.string.alert_title_msg)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            }).show();
                    break;
                }

                // If the label still shows the placeholder, no file has been picked since the last
                // type change, so saving stops with an alert.
                if (getString(R.string.openFile).equals(fileLabel.getText().toString())) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle(R.string.alert).setMessage(R.string.alert_fajlnev_msg)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            }).show();
                    break;
                }

                // Starts as the picked path. For shape archives it is replaced by the base name of
                // the unzipped .shp entry.
                String import_fileName = fileLabel.getText().toString();
                layer.title = titleInput.getText().toString();
                // The spinner position maps back to the enum name through typeValues, and valueOf
                // below turns that name into a MapSourceType.
                layer.type = typeValues[typeSpinner.getSelectedItemPosition()];

                switch (MapSourceType.valueOf(layer.type)) {
                    case MAPSFORGE:
                        // Mapsforge layers start with the MELREVEL theme, stored by enum name; the
                        // config screen can change it later.
                        layer.style = RenderTheme.MELREVEL.toString();
                        break;
                    case SHAPE:
                        // The archive is unzipped into melrevel/eta/layers, and the first .shp
                        // entry minus its extension becomes the file name. If there is no .shp
                        // entry, the picked path is kept.
                        new File(android.os.Environment.getExternalStorageDirectory(), "melrevel/eta/layers").mkdirs();
                        for (String fn : FileUtils.unzip(import_fileName, "melrevel/eta/layers", true)) {
                            if (fn.endsWith(".shp")) {
                                // Everything from the last dot on is cut off, so an entry named
                                // a.b.shp gives a.b.
                                import_fileName = fn.substring(0, fn.lastIndexOf("."));
                                break;
                            }
                        }

                        // Point and PolyLine store "#000000" in fillColor and Polygon stores "0".
                        // Any other value, or no type when no .shp was found, leaves fillColor unset.
                        String shapeType = MapFactory.getShapeTypeName("melrevel/eta/layers", import_fileName);
                        switch (String.valueOf(shapeType)) {
                            case "Point":
                            case "PolyLine":
                                layer.fillColor = "#000000";
                                break;
                            case "Polygon":
                                layer.fillColor = "0";
                                break;
                        }
                        // Every shape layer starts with a black outline and opacity 0, whatever
                        // its geometry type.
                        layer.outlineColor = "#000000";
                        layer.opacity = 0;
                        break;
                }
                // Types other than Mapsforge and shape store only title, type and this path.
                layer.fileName = import_fileName;

                // The layer is stored through addLayer, which delegates to LayerDao.insert.
                MapLayerRepository.getInstance(this).addLayer(layer);
                // The activity returns to its caller only after the insert has been issued.
                finishWithResult();
        }
        // Every menu item is reported as handled, including ids not matched above.
        return true;
    }
}
