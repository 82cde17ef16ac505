/*
 * Lets the user find a place by typed text or by current GPS position, and hands the choice back
 * to the launching screen. Every keystroke reruns the geocoder search through SearchAdapter. The
 * location menu item toggles GPS listening, and the first fix better than 50 m replaces the list
 * with results near that point. Picking a row returns action centerPoi with the coordinates, while
 * back or up returns only the search text and id that came in; both use RESULT_FIRST_USER. The
 * locating and locationReceived flags are shared by the listener, the menu handler and the
 * 15-second timeout.
 */
package hu.melrevel.module.map.search;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import hu.melrevel.map.geocode.GeoResult;
import hu.melrevel.eta.R;
import hu.melrevel.module.common.AppUtils;

public class MapSearchActivity extends Activity {
    private EditText searchField;
    private SearchAdapter adapter;
    /**
     * Both are copied from the launching intent in onCreate and returned unchanged in every
     * result; typing in the field does not update searchText.
     */
    private String searchText;
    private String itemId;
    private LocationManager locationManager;

    @Override
    public void onBackPressed() {
        // Without this the caller would get only the default back result, RESULT_CANCELED with no
        // data.
        finishWithResult();
        super.onBackPressed();
    }

    /**
     * setResult must run before finish, because a result set after finishing is not delivered. The
     * return value is always true.
     */
    private boolean finishWithResult() {
        Intent resultData = new Intent();
        resultData.putExtra("search", searchText);
        resultData.putExtra("id", itemId);
        setResult(Activity.RESULT_FIRST_USER, resultData);
        super.finish();
        return true;
    }

    /**
     * locating is true while the user has GPS search switched on. locationReceived records that an
     * accurate fix arrived, so the 15-second timeout does not report an error.
     */
    private boolean locating = false;
    private boolean locationReceived = false;
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }

        @Override
        public void onLocationChanged(Location location) {
            // Only fixes more accurate than 50 m count, and only while locating; coarser fixes are
            // ignored and updates keep coming.
            if (location.getAccuracy() < 50.0F && locating) {
                // Clearing the field fires the text watcher, which first runs a search for the
                // empty text. searchNear then replaces those results, so this order keeps the
                // nearby list on screen.
                searchField.setText("");
                adapter.searchNear(location.getLatitude(), location.getLongitude());
                try {
                    locationManager.removeUpdates(locationListener);
                } catch (SecurityException se) {
                    Log.e(AppUtils.locationPermissionTag, "removeUpdates");
                }
                // locating stays true after a fix, so the next tap on the location item switches
                // it off and reruns the text search instead of locating again.
                locationReceived = true;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        itemId = getIntent().getStringExtra("id");
        searchText = getIntent().getStringExtra("search");
        this.setContentView(R.layout.activity_map_search);
        locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        ListView list = (ListView) findViewById(R.id.list);
        adapter = new SearchAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                // Besides the original search text and id, the result carries the chosen place's
                // latitude and longitude.
                GeoResult item = (GeoResult)adapter.getItem(i);
                Intent resultData = new Intent();
                resultData.putExtra("action", "centerPoi");
                resultData.putExtra("search", searchText);
                resultData.putExtra("id", itemId);
                resultData.putExtra("lat", item.latitude);
                resultData.putExtra("lon", item.longitude);

                setResult(Activity.RESULT_FIRST_USER, resultData);
                finish();
            }
        });
        searchField = (EditText) findViewById(R.id.searchField);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each edit runs the geocoder on the calling UI thread and refreshes the list with
                // its answer.
                adapter.search(searchField.getText() != null ? searchField.getText().toString() : null);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_map_search, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // home returns true directly, while the location item and any other item return the
        // superclass result.
        boolean retValue = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finishWithResult();
                break;
            case R.id.action_location:
                // Without fine location permission this tap only asks for it; locating stays off
                // until the user taps again.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    AppUtils.requestLocationPermission(this);
                } else {
                    locating = !locating;
                    if (locating) {
                        startLocationUpdates();
                    } else {
                        // Switching off stops GPS updates and restores the results for whatever
                        // text is in the field.
                        locationManager.removeUpdates(locationListener);
                        adapter.search(searchField.getText() != null ? searchField.getText().toString() : null);
                    }
                }
                retValue = super.onOptionsItemSelected(item);
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    @SuppressWarnings({"MissingPermission"})
    private void startLocationUpdates() {
        try {
            // GPS fixes are requested at most once a second with no minimum distance. A missing
            // permission is only logged, and the timeout below still runs.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
        } catch (SecurityException se) {
            Log.e(AppUtils.locationPermissionTag, "requestLocationUpdates");
        }
        // Gives up and reports a GPS error if no accurate fix arrived within 15 seconds and locating
        // was not stopped
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Resetting the flag leaves it false for the timer of the next locating session.
                if (locationReceived) {
                    locationReceived = false; //reset
                } else if (locating) {
                    try {
                        locationManager.removeUpdates(locationListener);
                    } catch (SecurityException se) {
                        Log.e(AppUtils.locationPermissionTag, "removeUpdates");
                    }
                    locating = false;
                    Toast.makeText(MapSearchActivity.this, R.string.gpsHibaUzenet, Toast.LENGTH_LONG).show();
                }
            }
        }, 15000);
    }
}
