/*
 * Map screen that tracks the device position. Each fix passed to onLocationReceived looks up the
 * keszlethely containing it and shows that area's red polygon, info bubble and unit markers, with
 * the area's name as the action-bar title. Fixes inside the area already shown are ignored, so the
 * overlays are rebuilt only when the position leaves it. At start the followLocation extra decides
 * whether the map follows GPS. The map is centered either on the current fix or on a center stored
 * in preferences.
 */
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

public class MapActivity extends KeszlethelyMapBaseActivity {
        /**
         * Overlays for the area under the last handled fix. They are kept apart from the base
         * class's tap selection, which this class neither reads nor clears.
         */
        private List<IconOverlay> currentPoiMarkers;
        private LabeledOverlay currentBubble;
        private ForestArea currentKeszlethely;
        /**
         * Defaults to true and is overwritten from the intent in onCreate.
         */
        private Boolean followLocation = true;

        private void centerMap() {
                MapController mapController = (MapController) mapView.getController();

                // The live position is used only when the overlay exists, has a fix and is
                // following it. Otherwise the stored centerLat and centerLon strings are parsed,
                // and a value that is not a number throws NumberFormatException.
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
                if (currentBubble != null) {
                        changeable = !GeoMeasure.isPointInAnyPolygon(location.getLatitude(), location.getLongitude(), currentBubble.getPoints());
                }
                // While the position stays inside the shown polygon nothing is redone, so repeated
                // fixes in the same area cost no database lookup.
                if (!changeable) return;

                // The old overlays are removed even when the new position lies in no area, leaving
                // the map empty and the title at the generic map text.
                currentKeszlethely = EtaDatabaseHelper.getInstance(this).findLocationContaining(location.getLatitude(), location.getLongitude());
                if (currentBubble != null) {
                        currentBubble.close();
                        mapView.getOverlays().remove(currentBubble);
                        currentBubble = null;
                }
                if (currentPoiMarkers != null) {
                        for (IconOverlay marker : currentPoiMarkers) {
                                marker.close();
                                mapView.getOverlays().remove(marker);
                        }
                        currentPoiMarkers = null;
                }

                // The title is reset first and replaced with the area name only when an area is
                // found.
                if (getActionBar() != null) {
                        getActionBar().setTitle(getString(R.string.terkep));
                }

                if (currentKeszlethely != null) {
                        // keszlethelyet ábrázoló poligon overlay
                        currentBubble = MapFactory.createPolygonOverlay(this);
                        currentBubble.setColor(0xffcc0000);
                        currentBubble.setWidth(1f);
                        currentBubble.setLabel(currentKeszlethely.geomText);
                        currentBubble.setInfoView(MapFactory.createInfoView(R.layout.bubble, mapView));
                        currentBubble.setTitle(describeKeszlethely(currentKeszlethely));
                        onBubbleShown(currentBubble, currentKeszlethely);
                        mapView.getOverlays().add((Overlay) currentBubble);

                        // keszlethez tartozo poi markerek
                        currentPoiMarkers = loadPoiMarkers(currentKeszlethely.id);
                        for (IconOverlay marker : currentPoiMarkers) {
                                mapView.getOverlays().add((Overlay) marker);
                        }

                        if (getActionBar() != null) {
                                getActionBar().setTitle(currentKeszlethely.name);
                        }
                }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                // A missing extra means follow; with false the map starts at the stored center.
                followLocation = getIntent().getBooleanExtra("followLocation", true);
                if (this.myLocationOverlay != null && this.followLocation) {
                        this.myLocationOverlay.enableFollowLocation();
                        updateMyPositionButton((ImageView) findViewById(R.id.buttonMyPosition), true);
                }

                // Runs after follow mode is set, so with a fix already known the map centers on
                // it.
                centerMap();
        }

        @Override
        public void onDefaultPositionClick(View v) {
                centerMap();
                resetMapOrientation();
        }
}
