/*
 * Shows one fixed keszlethely on the map, chosen by the numeric itemId. onCreate loads the area
 * from the database and puts its name in the action-bar title. It centers the map on the area's
 * center point, then draws the area's polygon in red with an info bubble and adds the markers of
 * its enclosed units. The default-position button re-centers on that area and resets the map
 * orientation, and location updates do not change the map.
 */
package hu.melrevel.eta.map;

import android.location.Location;
import android.os.Bundle;
import android.view.View;

import hu.melrevel.core.MapFactory;
import hu.melrevel.core.api.IconOverlay;
import hu.melrevel.core.api.LabeledOverlay;
import hu.melrevel.eta.R;
import hu.melrevel.eta.model.ForestArea;
import hu.melrevel.eta.util.EtaDatabaseHelper;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.overlay.Overlay;

/**
 * Térkép képernyő - Keszlethely kiválasztásához.
 *
 */
public class KeszlethelyMapActivity extends KeszlethelyMapBaseActivity {
    /**
     * Loaded once in onCreate, and both centering paths read it, so they can only run after that
     * load.
     */
    private ForestArea keszlethely;
    /**
     * Kept apart from the base class's private bubble, so the base tap handling neither tests taps
     * against this polygon nor removes it.
     */
    private LabeledOverlay bubble;

    private void centerOnKeszlethely() {
        MapController mapController = (MapController) mapView.getController();
        // GeoPoint takes latitude first, so ycenter is used as the latitude and xcenter as the
        // longitude.
        mapController.setCenter(new GeoPoint(keszlethely.ycenter, keszlethely.xcenter));
    }

    private void addKeszlethelyOverlay() {
        bubble = MapFactory.createPolygonOverlay(this);
        bubble.setColor(0xffcc0000);
        bubble.setWidth(1f);
        bubble.setLabel(keszlethely.geomText);
        bubble.setInfoView(MapFactory.createInfoView(R.layout.bubble, mapView));
        bubble.setTitle(describeKeszlethely(keszlethely));
        onBubbleShown(bubble, keszlethely);
        mapView.getOverlays().add((Overlay) bubble);
    }

    private void addPoiMarkers() {
        // itemId must hold a numeric string here, or parseLong throws NumberFormatException.
        for (IconOverlay marker : loadPoiMarkers(Long.parseLong(itemId))) {
            mapView.getOverlays().add((Overlay) marker);
        }
    }

    @Override
    protected void setupOsmMap() {
        super.setupOsmMap();
        // bubble stays null until addKeszlethelyOverlay has run, so calls before that skip this step.
        if (bubble != null) bubble.setEnabled(!bubble.isTapEnabled());
    }

    @Override
    protected void onLocationReceived(Location location) {
        // a pozíció változása itt nem módosítja a térképet
    }

    /**
     * @see android.app.Activity#onCreate(Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        keszlethely = EtaDatabaseHelper.getInstance(this).findLocationById(Long.parseLong(itemId));
        if (getActionBar() != null) {
            getActionBar().setTitle(keszlethely.name);
        }

        centerOnKeszlethely();
        addKeszlethelyOverlay();
        addPoiMarkers();
    }

    @Override
    public void onDefaultPositionClick(View v) {
        centerOnKeszlethely();
        resetMapOrientation();
    }
}
