package hu.melrevel.eta.map;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import hu.melrevel.core.MapFactory;
import hu.melrevel.core.api.IconOverlay;
import hu.melrevel.core.api.LabeledOverlay;
import hu.melrevel.eta.R;
import hu.melrevel.eta.model.ForestArea;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.module.map.service.GeoMeasure;

import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.overlay.Overlay;

/**
 * Map that follows the device position. It shows the area under the current location and swaps it
 * only when the position leaves the displayed polygon.
 */
public class MapActivity extends KeszlethelyMapBaseActivity {
        private List<IconOverlay> poiMarkers2;
        private LabeledOverlay bubble2;
        private ForestArea selectedKeszlethely2;
        private Boolean followLocation = true;

        private void setupMyPositionButton() {
                MapController mapController = (MapController) mapView.getController();

                // Uses the GPS fix only when one exists and following is on. Otherwise it uses the
                // saved center, which defaults to 47.0 / 17.0. A saved value that is not a number
                // makes parseDouble throw.
                if (myLocationOverlay != null && myLocationOverlay.getMyLocation() != null && myLocationOverlay.isFollowLocationEnabled())
                        mapController.setCenter(new GeoPoint(myLocationOverlay.getMyLocation().getLatitude(), myLocationOverlay.getMyLocation().getLongitude()));
                else
                        mapController.setCenter(new GeoPoint(Double.parseDouble(preferences.getString("centerLat", "47.0")),
                                Double.parseDouble(preferences.getString("centerLon", "17.0"))));
        }

        @Override
        protected void onLocationReceived(Location location) {
                // ezt azért nézem, hogy ne lehessen mindig újrázni
                Boolean changeable = true;
                // While the position stays inside the shown polygon, nothing is reloaded, so the
                // overlays are not rebuilt on every fix.
                if (bubble2 != null) {
                        changeable = !GeoMeasure.isPointInAnyPolygon(location.getLatitude(), location.getLongitude(), bubble2.getPoints());
                }
                if (!changeable) return;

                // This is null when no area contains the position. The old polygon and markers are
                // still removed and the title is reset below.
                selectedKeszlethely2 = EtaDatabaseHelper.getInstance(this).findLocationContaining(location.getLatitude(), location.getLongitude());
                if (bubble2 != null) {
                        bubble2.close();
                        mapView.getOverlays().remove(bubble2);
                        // Set to null so that the next fix is not compared against the removed
                        // polygon.
                        bubble2 = null;
                }
                if (poiMarkers2 != null) {
                        for (IconOverlay marker : poiMarkers2) {
                                marker.close();
                                mapView.getOverlays().remove(marker);
                        }
                        poiMarkers2 = null;
                }

                // Falls back to the generic map title. It is replaced below only if an area was
                // found.
                if (getActionBar() != null) {
                        getActionBar().setTitle(getString(R.string.terkep));
                }

                if (selectedKeszlethely2 != null) {
                        // keszlethelyet ábrázoló poligon overlay
                        bubble2 = MapFactory.createPolygonOverlay(this);
                        bubble2.setColor(0xffcc0000);
                        bubble2.setWidth(1f);
                        bubble2.setLabel(selectedKeszlethely2.geomText);
                        bubble2.setInfoView(MapFactory.createInfoView(R.layout.bubble, mapView));
                        bubble2.setTitle(describeKeszlethely(selectedKeszlethely2));
                        onBubbleShown(bubble2, selectedKeszlethely2);
                        mapView.getOverlays().add((Overlay) bubble2);

                        // keszlethez tartozo poi markerek
                        poiMarkers2 = loadPoiMarkers(selectedKeszlethely2.id);
                        for (IconOverlay marker : poiMarkers2) {
                                mapView.getOverlays().add((Overlay) marker);
                        }

                        if (getActionBar() != null) {
                                getActionBar().setTitle(selectedKeszlethely2.name);
                        }
                }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                // Following is on unless the caller passes followLocation=false.
                followLocation = getIntent().getBooleanExtra("followLocation", true);
                // Without a location overlay, neither following nor the button state is changed.
                if (this.myLocationOverlay != null && this.followLocation) {
                        this.myLocationOverlay.enableFollowLocation();
                        updateMyPositionButton((ImageView) findViewById(R.id.buttonMyPosition), true);
                }

                // Runs after following is enabled, so the first centering can already use the
                // current fix.
                setupMyPositionButton();
        }

        @Override
        public void onDefaultPositionClick(View v) {
                setupMyPositionButton();
                resetMapOrientation();
        }
}
