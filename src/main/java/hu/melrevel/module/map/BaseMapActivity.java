/*
 * Shows an osmdroid map whose base map is chosen by the "baseMapKey" preference: online
 * OpenStreetMap tiles, a WMS server, a Mapsforge file or an MBTiles file, with OpenStreetMap used
 * when no layer matches the id. onCreate resolves that layer and the matching setup method builds
 * the MapView and sets minZoom, maxZoom and the center. Each setup method then calls initMap,
 * which runs configureMapView (zoom, center, MBTiles overlay layers) and then setupOverlays
 * (location marker, compass, rotation gesture, scale bar, tap handling). Subclasses get location
 * fixes, map taps and position-button clicks through the abstract hooks. Results from the layer
 * settings screen either restart the activity with the current zoom or refresh the point layers
 * and overlay visibility in place, and the map center is written to preferences before a restart
 * and in onDestroy.
 */
package hu.melrevel.module.map;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import hu.melrevel.eta.Eta;
import hu.melrevel.eta.R;
import hu.melrevel.core.MapFactory;
import hu.melrevel.map.callback.Task;
import hu.melrevel.map.layer.TileLayer;
import hu.melrevel.map.poi.PoiStore;
import hu.melrevel.map.zoom.Viewport;
import hu.melrevel.module.common.AppUtils;
import hu.melrevel.module.common.FileUtils;
import hu.melrevel.module.map.service.MapLayerRepository;
import hu.melrevel.module.map.model.Layer;
import hu.melrevel.module.map.settings.LayerSettingsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.CompassOverlayExt;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MBTilesFileArchive;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.compass.IOrientationProvider;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Activity's own registerReceiver and unregisterReceiver methods satisfy IRegisterReceiver;
 * subclasses supply the location, tap and position-button behavior.
 */
public abstract class BaseMapActivity<T> extends Activity implements
		IRegisterReceiver {

	/**
	 * Built by exactly one setup method in onCreate and set to null in onDestroy.
	 */
	protected MapView mapView;
	// Layers

	private Map<Long, TilesOverlay> layerOverlays; // Overlay rétegek

	// variables
	private Task task;
	/**
	 * Flipped by a tap on the compass; while true, every orientation change turns the map and the
	 * rotation gesture stays disabled.
	 */
	private boolean rotateWithCompass = false;
	/**
	 * Read from the "rotationKey" preference in onCreate; decides whether the two-finger rotation
	 * gesture may be enabled while compass rotation is off.
	 */
	private boolean rotationEnabled = false;
	protected CompassOverlayExt compassOverlay;
	protected MyLocationNewOverlay myLocationOverlay;
	protected RotationGestureOverlay rotationOverlay;
	private PoiStore layerBubbles;

	private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
	// used by mapFile
	private TileLayer offlineTileSource;
	/**
	 * Set only by setupWmsMap, so the clear-cache action can clear its cache.
	 */
	MapTileProviderBasic wmsTileProvider = null;

	/**
	 * Written by the location overlay just before onLocationReceived is called, so subclasses can
	 * read it inside that hook.
	 */
	protected Location lastLocation;
	/**
	 * Last compass bearing in degrees, stored on every orientation change.
	 */
	private float compassBearing;
	protected DisplayMetrics displayMetrics;
	protected ScaleBarOverlay scaleBarOverlay;
	
	protected SharedPreferences preferences;

	/*
	 * ELTÁROLT változók, amik a map callback eseményei során is megmaradnak
	 */
	protected int minZoom;
	/**
	 * The zoom range and center are written by whichever setup method runs, and they must be set
	 * before initMap because configureMapView reads them for the zoom limits, the starting zoom
	 * and the center.
	 */
	protected int maxZoom;
	protected double centerLon;
	protected double centerLat;
	/**
	 * itemId and searchQuery come from the launching intent, are passed on to the layer settings
	 * screen, are replaced by its result and are handed back to the caller by finishWithResult.
	 */
	protected String itemId;
	protected String searchQuery;
	/**
	 * Zoom carried in the "actualZoomLevel" extra when the activity restarts itself; -1 means
	 * none, and configureMapView ignores any value outside minZoom..maxZoom.
	 */
	private int initialZoomLevel = -1;

	/**
	 * Called on each location fix from the location overlay, after lastLocation has been updated.
	 */
	protected abstract void onLocationReceived(Location location);

	/**
	 * Receives the geographic point of a confirmed single tap, converted from screen pixels by the
	 * map projection.
	 */
	protected abstract void onMapTapped(IGeoPoint geoPoint);

	/**
	 * Called through onMyPositionClick(View), the click handler of the position button.
	 */
	public abstract void onMyPositionClick();
	/**
	 * Empty by default, so subclasses need to override it only when they use it.
	 */
	public void onDefaultPositionClick(View view){};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_map);
		displayMetrics = getResources().getDisplayMetrics();

		/*
		 * Argumentumok feloldása
		 */
		itemId = getIntent().getStringExtra("id");
		searchQuery = getIntent().getStringExtra("search");

		// Reads back the zoom that onActivityResult puts into the restart intent.
		initialZoomLevel = getIntent().getIntExtra("actualZoomLevel", -1);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The screen stays on unless "displayAlwaysOnKey" is explicitly false.
		if (preferences.getBoolean("displayAlwaysOnKey", true))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


		rotationEnabled = preferences.getBoolean("rotationKey", rotationEnabled);   // A forgatást beállíthatják
		// osmdroid caches downloaded tiles here, the folder the clear-cache action deletes.
		OpenStreetMapTileProviderConstants.TILE_PATH_BASE = new File(Environment.getExternalStorageDirectory(), "melrevel/tiles");

		// Alaptérkép kiválasztása típus szerint (prefrences alapján)
		String baseMapId = preferences.getString("baseMapKey", "1");
		// findLayer may return null for an unknown id; the check below then treats it as
		// OpenStreetMap.
		Layer baseLayer = MapLayerRepository.getInstance(this).findLayer(baseMapId);

		// Layer.type holds an enum constant name, since toString of an enum with no override is
		// its name, so it compares directly with these strings.
		if (baseLayer == null || MapSourceType.OPENSTREETMAP.toString().equals(baseLayer.type)) {
			setupOsmMap();
		} else if (MapSourceType.MAPSFORGE.toString().equals(baseLayer.type)) {
			setupMapsforgeMap(baseLayer.fileName, baseLayer.getMapsforgeStyle());
		} else if (MapSourceType.BASE_MBTILES.toString().equals(baseLayer.type)) {
			setupMbtilesMap(baseLayer.fileName);
		} else if (MapSourceType.ESZR_WMS.toString().equals(baseLayer.type)) {
			setupWmsMap();
		}

		if (getActionBar() != null)
			getActionBar().setDisplayHomeAsUpEnabled(true);  // ActionBar megjelenítése

		// Shape layers become point layers for the bubble overlay; createOverlay is given mapView,
		// so this must run after the base-map branch has built it.
		List<Layer> layers = MapLayerRepository.getInstance(this).getShapeLayers(false);
		List poiLayers = new ArrayList<>();
		for (Layer layer : layers) {
			poiLayers.add(layer.createLayer());
		}
		// onActivityResult later refills these bubbles through setPoints.
		layerBubbles = MapFactory.createOverlay(mapView, this, R.layout.bubble, "melrevel/eta/layers", poiLayers);  // bubble objektum létrehozása


	}

	// Open Street Map
	protected void setupOsmMap() {
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.mapview);
		DefaultResourceProxyImpl resourceProxy = new DefaultResourceProxyImpl(
				this);
		mapView = new MapView(this, resourceProxy);
		// The online Mapnik source; whether tiles are actually downloaded is decided later by
		// configureMapView through setUseDataConnection.
		mapView.setTileSource(TileSourceFactory.MAPNIK);
		rl.addView(mapView, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Fixed limits for OpenStreetMap: zoom 6 to 18, centered at 47.0 N, 19.5 E.
		minZoom = 6;
		maxZoom = 18;
		centerLon = 19.5;
		centerLat = 47.0;
		initMap();
	}

	// WMS map
	private void setupWmsMap() {
		// Host and port come from preferences with empty defaults and are placed into the request
		// URL as they are.
		String ip = preferences.getString("wmsHost", "");
		String port = preferences.getString("wmsPort", "");

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.mapview);

		DefaultResourceProxyImpl resourceProxy = new DefaultResourceProxyImpl(
				this);

		// Kept in a field so the clear-cache action can clear this provider's cache.
		wmsTileProvider = new MapTileProviderBasic(this);


		// Requests layer teri_ett as 256x256 opaque PNG in EPSG:4326; the URL ends with an open
		// bbox= parameter.
		String baseUrl = "http://"
				+ ip
				+ ":"
				+ port
				+ "/geoserver/ESZRMAP/wms?service=WMS&version=1.1.0&request=GetMap&layers=teri_ett"
				+ "&styles=&srs=EPSG:4326&format=image%2Fpng&TRANSPARENT=false" +
				"&TILED=true&WIDTH=256&HEIGHT=256&bbox=";


		// The source covers zoom 1 to 18, but the map is limited to 6 to 18 below.
		ITileSource tileSource = MapFactory.createOnlineTileSource(
				"onlinewms",null, 1, 18, 256, ".png", baseUrl);
		wmsTileProvider.setTileSource(tileSource);
		mapView = new MapView(this, resourceProxy, wmsTileProvider);
		rl.addView(mapView, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		minZoom = 6;
		maxZoom = 18;
		centerLon = 19.5;
		centerLat = 47.0;

		initMap();

	}

	// Mapsforge vektor tile-ok megjelenítése
	private void setupMapsforgeMap(String fileName, String renderStylePath) {
		// Finds the map file under "melrevel/eta/layers".
		String mapFileLocation = FileUtils.findFile("melrevel/eta/layers",
				fileName);
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.mapview);
		DefaultResourceProxyImpl resourceProxy = new DefaultResourceProxyImpl(
				this);

		// Rendered tiles are cached under "melrevel/eta/vCache". The clear-cache menu action
		// deletes that folder.
		offlineTileSource = MapFactory.createTileSource(6, 22, 256,
				mapFileLocation, renderStylePath, Eta.getInstance(),
				"melrevel/eta/vCache");
		IRegisterReceiver regR = new SimpleRegisterReceiver(this);
		MapTileModuleProviderBase tileProvider = (MapTileModuleProviderBase) MapFactory.createTileProvider(
				this, new File(""), offlineTileSource);

		// A single-module provider array, so every tile comes from the rendered offlineTileSource.
		MapTileProviderArray provider = new MapTileProviderArray(
				(ITileSource) offlineTileSource, regR,
				new MapTileModuleProviderBase[] { tileProvider });

		mapView = new MapView(this, resourceProxy, provider, null);
		rl.addView(mapView, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		minZoom = 6;
		// Mapsforge allows zoom up to 22, centered at 47.0 N, 17.0 E.
		maxZoom = 22;
		centerLon = 17.0;
		centerLat = 47.0;
		initMap();
	}

	// MBTiles térkép
	private void setupMbtilesMap(String fileName) {
		String mapFileLocation = FileUtils.findFile("melrevel/eta/layers",
				fileName);
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.mapview);
		DefaultResourceProxyImpl resourceProxy = new DefaultResourceProxyImpl(
				getApplicationContext());

		// Zoom range and center come from the file itself, and the archive is closed before the
		// tile providers open the file again.
		Viewport archive = MapFactory.createArchive(mapFileLocation);
		minZoom = archive.getMinZoom();
		maxZoom = archive.getMaxZoom();
		centerLat = archive.getLatitude();
		centerLon = archive.getLongitude();

		archive.close();

		// The tile source's zoom range matches the archive, so the map and the source agree on
		// limits.
		XYTileSource tileSource = new XYTileSource("mbtiles", minZoom, maxZoom,
				256, ".png", new String[] { "http://localhost" });

		File file = new File(mapFileLocation);
		IArchiveFile[] archives;
		// With "backgroundMapKey" on (the default), the bundled "orszag.mbtiles" asset is listed
		// after the chosen file. The archive provider returns a tile from the first archive that
		// has it, so the chosen file wins where both files cover a tile.
		if (preferences.getBoolean("backgroundMapKey", true))
			archives = new IArchiveFile[] {
					MBTilesFileArchive.getDatabaseFileArchive(file),
					MBTilesFileArchive.getDatabaseFileArchive(FileUtils
							.extractAsset(this, "orszag.mbtiles",
									"layers")) };
		else
			archives = new IArchiveFile[] { MBTilesFileArchive
					.getDatabaseFileArchive(file) };
		MapTileFileArchiveProvider fileProvider = new MapTileFileArchiveProvider(
				new SimpleRegisterReceiver(this), tileSource, archives);
		// The array holds only the archive provider, so tiles come from the local files alone.
		MapTileProviderArray provider = new MapTileProviderArray(tileSource,
				null, new MapTileModuleProviderBase[] { fileProvider });
		mapView = new MapView(this, resourceProxy, provider);
		rl.addView(mapView, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		initMap();
	}
	private void setDrawableBackground(ImageView button, int id){
		// setBackground exists from API 16 (Jelly Bean); older versions need
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			button.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), id, null));
		} else {
			button.setBackground(ResourcesCompat.getDrawable(getResources(), id, null));
		}
	}
	protected void updateMyPositionButton(ImageView button, boolean active){
		// Red circle while the map follows the location, plain circle otherwise.
		if(!active)
			setDrawableBackground(button, R.drawable.circle);
		else
			setDrawableBackground(button, R.drawable.circle_red);

	}
	private void setupMyPositionButton(){
		final ImageView button = (ImageView)findViewById(R.id.buttonMyPosition);
		// A long press toggles follow mode and recolors the button; before the overlay exists it
		// does nothing.
		button.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if(myLocationOverlay!= null && myLocationOverlay.isFollowLocationEnabled()){
					myLocationOverlay.disableFollowLocation();
					updateMyPositionButton(button, false);
				}
				else if(myLocationOverlay!= null){
					myLocationOverlay.enableFollowLocation();
					updateMyPositionButton(button, true);
				}
				return false;
			}
		});
	}
	protected void initMap() {
		// configureMapView adds the MBTiles layer overlays first, so osmdroid draws them under the
		// overlays that setupOverlays adds afterwards.
		configureMapView();
		setupOverlays();
	}

	protected void configureMapView() {
		// Whether the MapView may download tiles comes from AppUtils.isOnlineMapEnabled.
		boolean onlineMap = AppUtils.isOnlineMapEnabled(this);
		mapView.setUseDataConnection(onlineMap); // Kapcsolat használata a
															// szerverhez
		mapView.setBuiltInZoomControls(true);
		mapView.setMultiTouchControls(true);
		mapView.setMinZoomLevel(minZoom);
		mapView.setMaxZoomLevel(maxZoom);
		MapController mapController = (MapController) mapView.getController();

		// Zoom priority: the carried-over zoom, then the "defaultZoomKey" preference, then the
		// resource default, then maxZoom. With OpenStreetMap (6..18) and a preference of "20", 20
		// is out of range, so the resource default is used if it lies in 6..18, otherwise 18.
		if (initialZoomLevel <= maxZoom && initialZoomLevel >= minZoom) {
			// Ha meglévő zoomot kaptunk, akkor azt használja.
			mapController.setZoom(initialZoomLevel);
		} else {
			// A beállításokban megadott zoom érték
			try {
				// A non-numeric preference throws NumberFormatException, which the catch below
				// handles the same way as an out-of-range value.
				Integer defaultZoom = Integer.parseInt(preferences.getString(
						"defaultZoomKey",
						getString(R.string.defaultZoomValue)));

				if (defaultZoom < minZoom || defaultZoom > maxZoom)
					throw new Exception();

				mapController.setZoom(defaultZoom);
			} catch (Exception e) {
				// Zoom érték, ha a user által beállított zoom nem felel meg a
				// térkép min, max zoom értéktartományának
				Integer defaultZoom = Integer.parseInt(getString(R.string.defaultZoomValue));
				if (defaultZoom < minZoom || defaultZoom > maxZoom)
					mapController.setZoom(maxZoom);
				else
					mapController.setZoom(defaultZoom);
			}
		}

		// Centers on the point chosen by the setup method, whatever zoom was picked.
		mapController.setCenter(new GeoPoint(centerLat, centerLon));

		List<Layer> layers = MapLayerRepository.getInstance(this).getOverlayLayers(false);
		layerOverlays = new HashMap<>();
		// Each MBTiles overlay layer gets its own tile source, provider and TilesOverlay, keyed by
		// layer id.
		for (Layer layer : layers) {
			// Rétegek file neveinek felolodása
			String layerFile = FileUtils.findFile("melrevel/eta/layers",
					layer.fileName);
			// Layers whose file is not found are skipped and get no entry in layerOverlays, which
			// is why onActivityResult checks for null.
			if (layerFile != null) {
				Viewport archive = MapFactory.createArchive(layerFile);
				// Each layer takes its zoom range from its own file, independent of the base map.
				int layerMin = archive.getMinZoom();
				int layerMax = archive.getMaxZoom();
				archive.close();
				XYTileSource layerTileSource = new XYTileSource(
						"mbtiles_layer", layerMin, layerMax, 256, ".png",
						new String[] { "http://localhost" });

				IArchiveFile[] layer_archive = { MBTilesFileArchive
						.getDatabaseFileArchive(new File(layerFile)) };
				MapTileModuleProviderBase tileProvider = new MapTileFileArchiveProvider(
						new SimpleRegisterReceiver(this), layerTileSource,
						layer_archive);
				MapTileProviderArray mapTileProvider = new MapTileProviderArray(
						layerTileSource,
						new SimpleRegisterReceiver(this),
						new MapTileModuleProviderBase[] { tileProvider });

				TilesOverlay overlay = new TilesOverlay(mapTileProvider, this);
				// Transparent loading tiles and grid lines let the base map show through tiles
				// that are not loaded yet.
				overlay.setLoadingBackgroundColor(Color.TRANSPARENT);
				overlay.setLoadingLineColor(Color.TRANSPARENT);
				mapView.getOverlays().add(overlay);

				// Visibility comes from the preference "layer_" plus the id, for example "layer_5"
				// for id 5, and is off by default.
				overlay.setEnabled(preferences.getBoolean(
						"layer_" + Long.toString(layer.id), false));
				// Stored so onActivityResult can show or hide the overlay without rebuilding it.
				layerOverlays.put(layer.id, overlay);
			}
		}

	}

	protected void setupOverlays() {
		// my location
		myLocationOverlay = new MyLocationNewOverlay(this, mapView) {

			// The forester bitmap replaces the overlay's default position marker.
			protected Bitmap foresterMarker = BitmapFactory.decodeResource(
					getResources(), R.drawable.forester);
			// The overlay keeps these private, so this drawing holds its own copies.
			private final Point mMapCoordsProjected = new Point();
			private final Point mMapCoordsTranslated = new Point();
			private final Matrix mMatrix = new Matrix();
			private final float[] mMatrixValues = new float[9];

			@Override
			protected void drawMyLocation(Canvas canvas, MapView mapView,
					Location lastFix) {

				// Converts the fix to projected pixels using microdegrees (degrees times 1E6),
				// then to pixels on the current screen.
				mapView.getProjection().toProjectedPixels((int) (lastFix.getLatitude() * 1E6),
						(int) (lastFix.getLongitude() * 1E6), mMapCoordsProjected);
				mapView.getProjection().toPixelsFromProjected(mMapCoordsProjected,
						mMapCoordsTranslated);
				if (mDrawAccuracyEnabled) {
					// Accuracy in meters divided by meters per pixel gives the radius in pixels,
					// for example 30 m at 2.4 m/px gives 12.5 px.
					float radius = lastFix.getAccuracy()
							/ (float) TileSystem.GroundResolution(
									lastFix.getLatitude(),
									mapView.getZoomLevel());

					// Draws a faint filled disc (alpha 50) and then a stronger outline (alpha 150)
					// with the same paint.
					mCirclePaint.setAlpha(50);
					mCirclePaint.setStyle(Paint.Style.FILL);
					canvas.drawCircle(mMapCoordsTranslated.x,
							mMapCoordsTranslated.y, radius, mCirclePaint);

					mCirclePaint.setAlpha(150);
					mCirclePaint.setStyle(Paint.Style.STROKE);
					canvas.drawCircle(mMapCoordsTranslated.x,
							mMapCoordsTranslated.y, radius, mCirclePaint);
				}
				canvas.getMatrix(mMatrix);
				mMatrix.getValues(mMatrixValues);

				// The scale is the length of each matrix column (scale plus skew terms), so it is
				// correct even when the canvas is rotated.
				final float scaleX = (float) Math.sqrt(mMatrixValues[0]
						* mMatrixValues[0] + mMatrixValues[3] * mMatrixValues[3]);
				final float scaleY = (float) Math.sqrt(mMatrixValues[4]
						* mMatrixValues[4] + mMatrixValues[1] * mMatrixValues[1]);

				canvas.save();
				// Cancels the map rotation around the fix so the marker stays upright.
				canvas.rotate(-mMapView.getMapOrientation(),
						mMapCoordsTranslated.x, mMapCoordsTranslated.y);
				// Undoes the canvas scale so the bitmap keeps its pixel size during zoom
				// animations.
				canvas.scale(1 / scaleX, 1 / scaleY, mMapCoordsTranslated.x,
						mMapCoordsTranslated.y);
				// Offsets by half the bitmap size so the marker is centered on the fix.
				canvas.drawBitmap(foresterMarker,
						mMapCoordsTranslated.x - foresterMarker.getWidth()
								/ 2.0f, mMapCoordsTranslated.y
								- foresterMarker.getHeight() / 2.0f, mPaint);

				// Restores the canvas so the rotation and scale do not leak into later overlays.
				canvas.restore();

			};

			@Override
			public void onLocationChanged(Location location,
					IMyLocationProvider source) {
				// super runs first so the overlay's own fix and follow handling are updated before
				// the subclass hook sees the location.
				super.onLocationChanged(location, source);
				lastLocation = location;
				onLocationReceived(location);
			}

			@Override
			public boolean onTouchEvent(MotionEvent event, MapView mapView) {
				// Touches are never consumed here, so panning does not stop at this overlay.
				return false;
			}

		};

		mapView.getOverlays().add(myLocationOverlay);
		myLocationOverlay.enableMyLocation();

		// compass
		compassOverlay = new CompassOverlayExt(this, mapView) {
			@Override
			public void onOrientationChanged(float bearing, IOrientationProvider source) {
				super.onOrientationChanged(bearing, source);
				compassBearing = bearing;
				// Map orientation is 360 minus the bearing, so a heading of 90 (east) gives 270
				// and the direction of travel points up.
				if (rotateWithCompass) {
					mapView.setMapOrientation(360.f - bearing);
				}
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
				boolean result = false;
				// Only taps on the compass itself toggle compass rotation; other taps pass
				// through.
				if (contains(e)) {
					rotateWithCompass = !rotateWithCompass;
					// Turning compass rotation off resets north to up and restores the gesture if
					// the preference allows it; turning it on disables the gesture so the two
					// cannot both turn the map.
					if(!rotateWithCompass) {
						mapView.setMapOrientation(0);
						if(rotationEnabled)
							rotationOverlay.setEnabled(true);
					}
					else
						rotationOverlay.setEnabled(false);
					result = true;
				}
				return result;
			}

		};
		compassOverlay.enableCompass();
		mapView.getOverlays().add(compassOverlay);

		// rotationOverlay
		rotationOverlay = new RotationGestureOverlay(this, mapView);
		// Added enabled, then disabled when the "rotationKey" preference is off.
		rotationOverlay.setEnabled(true);
		mapView.getOverlays().add(rotationOverlay);
		if(!rotationEnabled)
			rotationOverlay.setEnabled(false);

		// scaleBar
		scaleBarOverlay = new ScaleBarOverlay(mapView, mapView.getResourceProxy());
		mapView.getOverlays().add(scaleBarOverlay);

		// Hosszú érintésre teljes képernyő váltása, érintésre a pont továbbítása
		Overlay tapOverlay = new Overlay(this) {
			@Override
			protected void draw(Canvas canvas, MapView mapView, boolean shadow) { }

			@Override
			public boolean onLongPress(MotionEvent e, MapView mapView) {
				// A long press toggles full screen: the window flags and the action bar are
				// switched together.
				if(getActionBar() != null) {
					if (getActionBar().isShowing()) {
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
						getActionBar().hide();
					} else {
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
						getActionBar().show();
					}
				}
				return super.onLongPress(e, mapView);
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView){
				// Screen coordinates are truncated to int before projection; false lets other
				// overlays still see the tap.
				BaseMapActivity.this.onMapTapped(mapView.getProjection().fromPixels((int)e.getX(),(int)e.getY()));
				return false;
			}
		};
		mapView.getOverlays().add(tapOverlay);
		// Needs the myLocationOverlay created above for its long-press toggle.
		setupMyPositionButton();
	}

	protected void resetMapOrientation() {
		// Orientation 0 puts north up.
		mapView.setMapOrientation(0);
	}

	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_FIRST_USER is handled, the code the layer settings result uses; the request
		// code is not checked.
		if (resultCode == Activity.RESULT_FIRST_USER) {
			// Both values are replaced, and they become null when the result lacks them.
			searchQuery = data.getStringExtra("search");
			itemId = data.getStringExtra("id");

			String action = data.getStringExtra("action");
			if (action != null) {
				switch (action) {
				case "reloadMap":
					// A base-map change needs a new MapView, so the center is saved, this instance
					// finishes and the same intent restarts with the current zoom, which
					// configureMapView reuses if in range.
					if (data.getBooleanExtra("reloadBaseMap", false)) {
						Boolean followLocation = myLocationOverlay.isFollowLocationEnabled();
						int actualZoomLevel = mapView.getZoomLevel();
						preferences.edit().putString("centerLat"  , Double.toString(mapView.getMapCenter().getLatitude())).commit();
						preferences.edit().putString("centerLon"  , Double.toString(mapView.getMapCenter().getLongitude())).commit();
						finish();
						Intent intent = getIntent();
						intent.putExtra("followLocation", followLocation);
						intent.putExtra("actualZoomLevel", actualZoomLevel);
						startActivity(intent);
					}
					// Korábbi tile cache ürítése
					if (offlineTileSource != null) {
						offlineTileSource.isReady();
						mapView.getTileProvider().clearTileCache();
					}

					// Point layers are rebuilt from the repository and pushed into the existing
					// bubble overlay.
					List<Layer> pointLayers = MapLayerRepository.getInstance(this).getShapeLayers(false);
					List poiLayers = new ArrayList<>();
					for (Layer layer : pointLayers) {
						poiLayers.add(layer.createLayer());
					}
					layerBubbles.setPoints(poiLayers);
					

					// Layerek újrabetöltése (elrejtése/megjelenítése)
					List<Layer> overlayLayers = MapLayerRepository.getInstance(this).getOverlayLayers(false);
					// Overlays are only shown or hidden; layers added after this screen was built
					// have no overlay and are skipped.
					for (Layer layer : overlayLayers) {
						Boolean mustDisplay = preferences.getBoolean("layer_" + Long.toString(layer.id), false);
						TilesOverlay overlay = layerOverlays.get(layer.id);
						if (overlay != null)
							overlay.setEnabled(mustDisplay);
					}

					break;
				}
			}
		}
	}
	
	protected void finishWithResult(){
		// Returns search and id with RESULT_FIRST_USER so the caller can keep the same selection.
		Intent result = new Intent();
		result.putExtra("search", searchQuery);
		result.putExtra("id", itemId);
		setResult(Activity.RESULT_FIRST_USER, result);
		finish();
	}

	@Override
	public void onBackPressed() {
		// The same result is returned for the back key as for the home button.
		finishWithResult();
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finishWithResult();
			result = true;
			break;
		// Asks for confirmation before deleting the cached tiles.
		case R.id.action_clear_cache:
			new AlertDialog.Builder(this)
					.setTitle(R.string.clearCache)
					.setMessage(R.string.clearCacheMsg)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Deletes the osmdroid download folder set as TILE_PATH_BASE
									// and the Mapsforge render cache, then clears the in-memory
									// caches so deleted tiles are not shown again from memory.
									FileUtils.deleteRecursively("melrevel/tiles");
									FileUtils.deleteRecursively("melrevel/eta/vCache");

									if (offlineTileSource != null)
										offlineTileSource.isReady();
									if (wmsTileProvider != null)
										wmsTileProvider.clearTileCache();
									// task runs after the folders are deleted.
									if (task != null)
										task.run();
									mapView.getTileProvider().clearTileCache();

								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_map, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		if (mapView != null){
			// Saves the last center before the map reference is dropped.
			preferences.edit().putString("centerLat", Double.toString(mapView.getMapCenter().getLatitude())).commit();
			preferences.edit().putString("centerLon", Double.toString(mapView.getMapCenter().getLongitude())).commit();
		}
		preferences.unregisterOnSharedPreferenceChangeListener(prefsListener);
		// References are cleared so the destroyed activity's map and overlays can be collected.
		mapView = null;
		myLocationOverlay = null;
		rotationOverlay = null;
		task = null;
		wmsTileProvider = null;
		preferences = null;
		prefsListener = null;
		lastLocation = null;
		displayMetrics = null;
		layerBubbles.refresh();
		layerOverlays = null;
		offlineTileSource = null;
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void onMyPositionClick(View view) {
		// Handler for the button's click, forwarding to the subclass hook.
		onMyPositionClick();
	}

	public void onLayerClick(View view) {
		Intent intent = new Intent(this, LayerSettingsActivity.class);
		intent.putExtra("id", itemId);
		intent.putExtra("search", searchQuery);
		// Request code 1; onActivityResult distinguishes results only by result code.
		startActivityForResult(intent, 1);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		switch (requestCode) {
			// Request code 1 is the location permission request.
			case 1: {
				// Map to store the permissions and their respective granted states
				Map<String, Integer> perms =  new HashMap<>();
				// Initial.
				perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
				// Fill with the results.
				for (int i = 0; i < permissions.length; i++)
					perms.put(permissions[i], grantResults[i]);
				// Check for ACCESS_FINE_LOCATION.
				Boolean locationAccepted = perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
				// The map starts with ACCESS_FINE_LOCATION marked granted, so a result that does
				// not list that permission (for example an empty one) shows no message.
				if (!locationAccepted) {
					// Permission Denied
					Toast.makeText(this, getString(R.string.requestPermissionMgs) + "\n" +
									getString(R.string.locationPermissionMgs),
							Toast.LENGTH_LONG).show();
                }
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
