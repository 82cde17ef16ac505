/*
 * Base for map screens that pick a keszlethely by tapping. A tap looks up the area containing the
 * point, replaces the previous polygon and markers with the new area's orange polygon, bubble and
 * enclosed-unit markers, and stores the area's id in itemId. finishWithResult hands that id and
 * the search text back with result code 1. A search screen opened from the menu can return a
 * centerPoi action, which stops location following and centers the map on the given coordinates.
 * Subclasses reuse the description builders, loadPoiMarkers and the onBubbleShown hook.
 */
package hu.melrevel.eta.map;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import hu.melrevel.core.MapFactory;
import hu.melrevel.core.api.IconOverlay;
import hu.melrevel.core.api.LabeledOverlay;
import hu.melrevel.eta.R;
import hu.melrevel.eta.model.EnclosingUnit;
import hu.melrevel.eta.model.ForestArea;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.eta.util.ViewValueUtils;
import hu.melrevel.module.map.MapEditActivity;
import hu.melrevel.module.map.search.MapSearchActivity;
import hu.melrevel.module.map.service.GeoMeasure;

import java.util.LinkedList;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.overlay.Overlay;

/**
 * Térkép képernyő - Keszlethely kiválasztásához.
 */
public abstract class KeszlethelyMapBaseActivity extends MapEditActivity<ForestArea> {
    /**
     * Result of the latest tap lookup, or null when the tapped point lay in no area.
     */
    private ForestArea selectedKeszlethely;

    /**
     * Polygon of the tapped area, with its unit markers below. Both are null until a tap finds an
     * area, and both are cleared together before the next area is drawn.
     */
    private LabeledOverlay bubble;
    private List<IconOverlay> poiMarkers;

    protected String describePoi(EnclosingUnit poi) {
        // Builds two lines: the unit's identifier, then its coordinates as y; x, each formatted by
        // ViewValueUtils.
        return new StringBuffer().append(getString(R.string.azonosito)).append(": ").append(poi.identifier).append("\n")
                .append(getString(R.string.koordinata)).append(" ")
                .append(ViewValueUtils.formatDecimal(poi.yCoord)).append("; ").append(ViewValueUtils.formatDecimal(poi.xCoord)).toString();
    }

    protected String describeKeszlethely(ForestArea keszlethely) {
        // Builds three newline-terminated label and value lines, and the area's name fills both
        // the first and the second line.
        return new StringBuffer().append(getString(R.string.bubbleNev)).append(": ").append(keszlethely.name).append("\n")
                .append(getString(R.string.azok)).append(" ").append(keszlethely.name).append("\n")
                .append(getString(R.string.bubbleTerulet)).append(": ").append(keszlethely.area).append("\n")
                .toString();
    }

    // A készlethelyhez tartozó elemekből (sarang, csoportos) térképi markereket készít.
    protected List<IconOverlay> loadPoiMarkers(Long id) {
        // Markers are only built here; the caller adds them to the map and keeps the list so it
        // can remove them later.
        List<IconOverlay> poiMarkers = new LinkedList<>();

        List<EnclosingUnit> poiList = EtaDatabaseHelper.getInstance(this).findEnclosingUnitsByLocation(id);
        for (EnclosingUnit poi : poiList) {
            IconOverlay overlay = MapFactory.createLocationOverlay(mapView);
            // yCoord is passed as the latitude and xCoord as the longitude.
            overlay.setPosition(new GeoPoint(poi.yCoord, poi.xCoord));

            Drawable icon = null;
            // type is compared with the enum constant names. A null type or one matching neither
            // name keeps whatever icon createLocationOverlay set.
            if (ProcessingMode.SARANG.toString().equals(poi.type)) {
                icon = ResourcesCompat.getDrawable(getResources(), R.drawable.map_sarang, null);
            } else if (ProcessingMode.CSOPORTOS.toString().equals(poi.type)) {
                icon = ResourcesCompat.getDrawable(getResources(), R.drawable.map_maglya, null);
            }
            if (icon != null) {
                overlay.setIcon(icon);
            }
            overlay.setInfoView(MapFactory.createInfoView(R.layout.bubble, mapView));
            overlay.setTitle(describePoi(poi));

            poiMarkers.add(overlay);
        }

        return poiMarkers;
    }

    @Override
    protected void setupOsmMap() {
        super.setupOsmMap();
        // bubble is null until a tap has selected an area, so before that only the parent setup
        // runs.
        if (bubble != null) bubble.setEnabled(!bubble.isTapEnabled());
    }

    /**
     * Empty hook, called after a polygon's label and title are set and before it is added to the
     * map, so subclasses can adjust it.
     */
    protected void onBubbleShown(LabeledOverlay shown, ForestArea keszlethely) {
    }

    @Override
    protected void onMapTapped(IGeoPoint point) {
        // A tap inside the polygon already shown keeps the current selection, and in editMode taps
        // do not change it.
        Boolean changeable = true;
        if (bubble != null) {
            changeable = !GeoMeasure.isPointInAnyPolygon(point.getLatitude(), point.getLongitude(), bubble.getPoints());
        }
        if (!changeable || editMode) return;

        // The lookup runs before the old overlays are removed, so a tap outside every area still
        // clears the map, leaving selectedKeszlethely null but itemId at the previous id.
        selectedKeszlethely = EtaDatabaseHelper.getInstance(this).findLocationContaining(point.getLatitude(), point.getLongitude());
        if (bubble != null) {                   // Bubble bezárása/törlése a térképről
            bubble.close();
            mapView.getOverlays().remove(bubble);
            bubble = null;
        }
        if (poiMarkers != null) {               // A térképen lévő POI-k lezárása
            for (IconOverlay marker : poiMarkers) {
                marker.close();
                mapView.getOverlays().remove(marker);
            }
            poiMarkers = null;
        }

        if (selectedKeszlethely != null) {
            itemId = selectedKeszlethely.id.toString();   // finishWithResult hands the selection back
            bubble = MapFactory.createPolygonOverlay(this);
            bubble.setColor(0xffffbb33);
            bubble.setWidth(1f);
            bubble.setLabel(selectedKeszlethely.geomText);
            bubble.setInfoView(MapFactory.createInfoView(R.layout.bubble, mapView));
            bubble.setTitle(describeKeszlethely(selectedKeszlethely));        //bubble featurenak is megadom a címét
            onBubbleShown(bubble, selectedKeszlethely);
            mapView.getOverlays().add((Overlay) bubble);
            poiMarkers = loadPoiMarkers(selectedKeszlethely.id);
            for (IconOverlay marker : poiMarkers) {
                mapView.getOverlays().add((Overlay) marker);
            }
            // The bubble is opened at the area's center only after the overlays are added, using
            // the same latitude-first order.
            bubble.open(mapView, new GeoPoint(selectedKeszlethely.ycenter, selectedKeszlethely.xcenter));
        }
    }

    @Override
    protected void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("search", searchQuery);
        // itemId must hold a numeric string, or parseLong throws NumberFormatException.
        intent.putExtra("keszlethelyId", Long.parseLong(itemId));
        setResult(1, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only result code 1 is handled; the search screen is started with request code 1 from
        // onOptionsItemSelected.
        if (resultCode == 1) {
            String action = intent.getStringExtra("action");
            if (action != null) {
                switch (action) {
                    case "centerPoi": {
                        // Location following is switched off first, so the next fix does not pull
                        // the map away from the chosen point. A missing lat or lon extra becomes
                        // 0.
                        updateMyPositionButton((ImageView) findViewById(R.id.buttonMyPosition), false);
                        this.myLocationOverlay.disableFollowLocation();
                        MapController mapController = (MapController) mapView.getController();
                        mapController.setCenter(new GeoPoint(intent.getDoubleExtra("lat", 0),
                                intent.getDoubleExtra("lon", 0)));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_eta_map, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // References are dropped before the parent teardown runs.
        this.selectedKeszlethely = null;
        this.bubble = null;
        this.poiMarkers = null;
        super.onDestroy();
    }

    @Override
    public void onMyPositionClick() {
        // lastLocation is null until a fix has arrived, and in that case only the GPS error toast
        // is shown.
        if (lastLocation != null) {
            MapController mapController = (MapController) mapView.getController();
            mapController.setCenter(new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude()));

            ForestArea currentKeszlethely =
                    EtaDatabaseHelper.getInstance(this).findLocationContaining(lastLocation.getLatitude(), lastLocation.getLongitude());
            // No toast is shown when the position lies outside every area.
            if (currentKeszlethely != null) {
                Toast.makeText(this, currentKeszlethely.name, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.gpsHibaUzenet),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                Intent intent = new Intent(this, MapSearchActivity.class);
                intent.putExtra("id", itemId);
                intent.putExtra("search", searchQuery);
                startActivityForResult(intent, 1);
                break;
        }
        // The parent handler still runs after the search screen is launched, and its return value
        // is passed on.
        return super.onOptionsItemSelected(item);
    }
}
