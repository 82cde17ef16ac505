/*
 * Draws the features of one shapefile on an osmdroid map as markers, polylines or filled polygons,
 * each titled with its attribute values. The constructor opens the reader and makes a first
 * refresh. Later refresh calls, made on each tick by RefreshTask, add overlays for features that
 * come into view and remove those that leave it. drawnOverlays maps each feature id to its
 * overlay, so a feature is added only once. At zoom levels outside 14–25, and after disable, all
 * drawn overlays are removed.
 */
package hu.melrevel.overlay;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;

import geo.files.attributes.DbfFile;
import geo.files.geometry.ShpFile;
import geo.files.geometry.feature.PointFeature;
import geo.files.geometry.feature.PolyLineFeature;
import geo.files.geometry.feature.PolygonFeature;
import geo.files.index.ShxFile;
import geo.shape.ShapeFile;
import hu.melrevel.res.Res;
import hu.melrevel.util.GeoUtils;
import hu.melrevel.module.map.service.GeoMeasure;
import hu.melrevel.module.common.FileUtils;
import hu.melrevel.overlay2.IconMarker;
import hu.melrevel.overlay2.PolylineOverlay;
import hu.melrevel.overlay2.RouteOverlay;
import hu.melrevel.overlay2.TapListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class ShapeLayer {

	private Context context;
	private int layoutResId;
	private int color;
	private int outlineColor;
	/**
	 * Maps each feature id (Integer) to the overlay currently on the map for it. The map's overlay
	 * list and this map must change together.
	 */
	private Map drawnOverlays;
	/**
	 * True only when a reader was opened. refresh does nothing otherwise.
	 */
	private boolean initialized = false;
	/**
	 * Cleared by disable. Nothing in this class sets it back, so a disabled layer stays empty.
	 */
	private boolean visible = true;
	private ShapeFile reader;
	private int strokeWidth;

	public ShapeLayer(MapView map, Context context, String dirPath, String baseName, int color, int outlineColor, int layoutResId, int strokeWidth) {
		this.context = context;
		this.color = color;
		this.strokeWidth = strokeWidth;
		this.outlineColor = outlineColor;
		this.layoutResId = layoutResId;
		// A missing file or an open failure (only logged) leaves reader null, so the layer is not
		// marked initialized and draws nothing.
		try {
			this.openShapefile(dirPath, baseName);
		} catch (Exception e) {
			e.printStackTrace();
			reader = null;
		}

		drawnOverlays = new LinkedHashMap();
		// When findFile returns null, reader also stays null, so a missing .shp file gives an
		// uninitialized layer too.
		this.initialized = reader != null;

		this.refresh(map);
	}

	/**
	 * Each accessor is called before its include flag is cleared, and open() comes last. The flags
	 * are static fields of ShxFile, ShpFile and DbfFile, so clearing them holds for every reader
	 * opened afterwards.
	 */
	private void openShapefile(String dirPath, String baseName) throws Exception {
		String filePath = FileUtils.findFile(dirPath, baseName + ".shp");
		if (filePath != null) {
			reader = new ShapeFile(new java.io.File(filePath).getParent(), new java.io.File(baseName).getName());

			reader.getIndex();
			ShxFile.includeNames = false;

			reader.getIndex();
			ShxFile.includeValues = false;

			reader.getIndex();
			ShxFile.includeCodes = false;

			reader.getGeometry();
			ShpFile.includeParts = false;

			reader.getGeometry();
			ShpFile.includeHoles = false;

			reader.getGeometry();
			ShpFile.includeBounds = false;

			reader.getAttributes();
			DbfFile.includeDeletedFlag = false;

			reader.getAttributes();
			DbfFile.includeDecimals = false;

			reader.getAttributes();
			DbfFile.includeSize = false;

			reader.open();
		}
	}

	/**
	 * Removes every tracked overlay from the map, then replaces drawnOverlays with an empty map so
	 * the next refresh in range redraws everything.
	 */
	private void clearOverlays(MapView map) {
		Iterator i = drawnOverlays.keySet().iterator();
		while (i.hasNext()) {
			int id = ((Integer)i.next()).intValue();
			// get(id) boxes id back to Integer, so the lookup matches the stored key.
			map.getOverlays().remove(drawnOverlays.get(id));
		}
		drawnOverlays = new LinkedHashMap();
	}

	/**
	 * Only overlays created after this call use the new colour. Those already drawn keep theirs
	 * until they leave the view and are recreated.
	 */
	public void setColor(int color) {
		this.color = color;
	}

	public void setOutlineColor(int outlineColor) {
		this.outlineColor = outlineColor;
	}

	public void refresh(MapView map) {
		if (this.initialized) {
			if (this.visible) {
				// Zoom levels 14 to 25 fall through to the drawing branch. Any other level goes to
				// default and clears the layer.
				switch (map.getZoomLevel()) {
					case 14:
					case 15:
					case 16:
					case 17:
					case 18:
					case 19:
					case 20:
					case 21:
					case 22:
					case 23:
					case 24:
					case 25: {
					double[] viewBounds = GeoUtils.getViewBounds(map.getProjection());
					// Reordered from the reader's bounding box so that indices 0/1 and 2/3 form
					// the two intervals compared with viewBounds in the overlap tests below.
					double[] shapeBounds = new double[] {
							reader.getBoundingBox() [1] [0],
							reader.getBoundingBox() [1] [1],
							reader.getBoundingBox() [0] [0],
							reader.getBoundingBox() [0] [1]
					};

					switch (reader.getShapeType()) {
						case Point: {
							// Record rec of the attribute table is paired with feature rec of the
							// geometry, so both files must list features in the same order.
							for (int rec = 0; rec < reader.getAttributes().getValues().length; rec++) {
								PointFeature pointFeature = (PointFeature)reader.getGeometry().getFeatures().get(rec);
								boolean visible = false;
								// Coordinates are stored x first, so index 1 is passed as latitude
								// and index 0 as longitude, as in the GeoPoint below.
								visible = GeoMeasure.isInsideBounds(viewBounds, pointFeature.getCoordinates() [1], pointFeature.getCoordinates() [0]);
								// A point that leaves the view loses its marker. A point still in
								// view that already has a marker is left alone, so each tick adds
								// only new arrivals.
								if (visible == false) {
									if (this.drawnOverlays.containsKey(pointFeature.getId())) {
										map.getOverlays().remove(this.drawnOverlays.get(pointFeature.getId()));
										this.drawnOverlays.remove(pointFeature.getId());
									}
								} else {
									if (! this.drawnOverlays.containsKey(pointFeature.getId())) {
										double[] coords = pointFeature.getCoordinates();
										IconMarker pointOverlay = new IconMarker(map);
										pointOverlay.setPosition(new GeoPoint(coords[1], coords[0]));
										Drawable d = ResourcesCompat.getDrawable(context.getResources(), Res.Drawables.marker, null);
										// Colour 0 keeps the drawable's own colours. Otherwise
										// SRC_ATOP tints only its opaque pixels, on a mutated copy so
										// markers of other layers keep their colour.
										if (color != 0) {
											d.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
										}
										pointOverlay.setIcon(d);
										pointOverlay.setInfoView(new TapListener(layoutResId, map));
										StringBuffer pointFeatureTitle = new StringBuffer();
										// The title holds one "column: value" line per attribute.
										// For example, columns NAME and TYPE with values Park and
										// 2 give NAME: Park, then TYPE: 2, each on its own line.
										for (int i = 0; i < reader.getColumns().length; i++) {
											pointFeatureTitle.append(reader.getAttributes().getColumns()[i].getName() + ": ");
											pointFeatureTitle.append(reader.getAttributes().getValues()[rec][i]);
											pointFeatureTitle.append("\n");
										}
										pointOverlay.setTitle(pointFeatureTitle.toString());
										map.getOverlays().add(pointOverlay);
										this.drawnOverlays.put(pointFeature.getId(), pointOverlay);
									}
								}
							}
							break;
						}
						case PolyLine: {
							for (int rec = 0; rec < reader.getAttributes().getValues().length; rec++) {
								PolyLineFeature polyLineFeature = (PolyLineFeature)reader.getGeometry().getFeatures().get(rec);
								boolean inBounds = false;
								// Tests whether the view overlaps the layer
								// bounds. The test does not depend on rec, and break ends the
								// whole record loop, so nothing is added or removed on this
								// refresh.
								inBounds = viewBounds[0] <= shapeBounds[1] && shapeBounds[0] <= viewBounds[1] && viewBounds[2] <= shapeBounds[3] && shapeBounds[2] <= viewBounds[3];
								if (inBounds == false) {
									break;
								}
								boolean visible = false;
								// The feature counts as visible once any vertex lies in view. Only
								// vertices are tested, so a segment crossing the view with both
								// ends outside leaves visible false.
								for (int point = 0; point < polyLineFeature.getPoints().length; point++) {
									visible = GeoMeasure.isInsideBounds(viewBounds, polyLineFeature.getPoints() [point] [1], polyLineFeature.getPoints() [point] [0]);
									if (visible == true) {
										break;
									}
								}
								if (visible == false) {
									if (this.drawnOverlays.containsKey(polyLineFeature.getId())) {
										map.getOverlays().remove(this.drawnOverlays.get(polyLineFeature.getId()));
										this.drawnOverlays.remove(polyLineFeature.getId());
									}
								} else {
									if (! this.drawnOverlays.containsKey(polyLineFeature.getId())) {
										// Builds one GeoPoint list per part, and all of them are
										// given to a single overlay.
										List parts = new ArrayList();
										double[][][] polyLineParts = polyLineFeature.getParts();
										for (int part = 0; part < polyLineFeature.getPartCount(); part++) {
											double[][] partPoints = polyLineParts [part];
											List partList = new ArrayList();
											for (int point = 0; point < partPoints.length; point++) {
												double[] partPoint = partPoints [point];
												partList.add(new GeoPoint(partPoint[1], partPoint[0]));
											}
											parts.add(partList);
										}
										PolylineOverlay pLine = new PolylineOverlay(context);
										pLine.setPoints(parts);
										pLine.setColor(color);
										pLine.setInfoView(new TapListener(layoutResId, map));
										StringBuffer polyLineTitle = new StringBuffer();
										for (int i = 0; i < reader.getColumns().length; i++) {
											polyLineTitle.append(reader.getAttributes().getColumns()[i].getName() + ": ");
											polyLineTitle.append(reader.getAttributes().getValues()[rec][i]);
											polyLineTitle.append("\n");
										}
										pLine.setTitle(polyLineTitle.toString());
										map.getOverlays().add(pLine);
										this.drawnOverlays.put(polyLineFeature.getId(), pLine);
									}
								}
							}
							break;
						}
						case Polygon: {
							for (int rec = 0; rec < reader.getAttributes().getValues().length; rec++) {
								PolygonFeature polygonFeature = (PolygonFeature)reader.getGeometry().getFeatures().get(rec);
								boolean inBounds = false;
								// Same overlap test and loop-ending break as for polylines.
								inBounds = viewBounds[0] <= shapeBounds[1] && shapeBounds[0] <= viewBounds[1] && viewBounds[2] <= shapeBounds[3] && shapeBounds[2] <= viewBounds[3];
								if (inBounds == false) {
									break;
								}
								boolean visible = false;
								// Polygons use the same any-vertex-in-view test as polylines.
								for (int point = 0; point < polygonFeature.getPoints().length; point++) {
									visible = GeoMeasure.isInsideBounds(viewBounds, polygonFeature.getPoints() [point] [1], polygonFeature.getPoints() [point] [0]);
									if (visible == true) {
										break;
									}
								}
								if (visible == false) {
									if (this.drawnOverlays.containsKey(polygonFeature.getId())) {
										map.getOverlays().remove(this.drawnOverlays.get(polygonFeature.getId()));
										this.drawnOverlays.remove(polygonFeature.getId());
									}
								} else {
									if (! this.drawnOverlays.containsKey(polygonFeature.getId())) {
										List outlines = new LinkedList();
										List holes = new LinkedList();
										double[][][] polygonParts = polygonFeature.getParts();
										for (int part = 0; part < polygonFeature.getPartCount(); part++) {
											double[][] partPoints = polygonParts [part];
											List partList = new LinkedList();
											for (int point = 0; point < partPoints.length; point++) {
												double[] partPoint = partPoints [point];
												partList.add(new GeoPoint(partPoint[1], partPoint[0]));
											}
											// Rings are split by winding: clockwise rings become
											// outlines and the others become holes, following the
											// shapefile convention for outer rings.
											if (GeoUtils.isClockwise(partList)) {
												outlines.add(partList);
											} else {
												holes.add(partList);
											}
										}
										RouteOverlay polygon = new RouteOverlay(context);
										polygon.setOutlines(outlines);
										polygon.setHoles(holes);
										polygon.setFillColor(color);
										// An outline colour of 0 means setStroke is not called for
										// this polygon.
										if (outlineColor != 0) {
											polygon.setStroke(outlineColor, strokeWidth);
										}
										polygon.setInfoView(new TapListener(layoutResId, map));
										StringBuffer polygonTitle = new StringBuffer();
										for (int i = 0; i < reader.getColumns().length; i++) {
											polygonTitle.append(reader.getAttributes().getColumns()[i].getName() + ": ");
											polygonTitle.append(reader.getAttributes().getValues()[rec][i]);
											polygonTitle.append("\n");
										}
										polygon.setTitle(polygonTitle.toString());
										map.getOverlays().add(polygon);
										this.drawnOverlays.put(polygonFeature.getId(), polygon);
									}
								}
							}
							break;
						}
					}
					break;
				}
					// An out-of-range zoom removes every overlay. Coming back into range redraws
					// the features in view from scratch.
					default: {
						this.clearOverlays(map);
					}
				}
			}
		}
	}

	/**
	 * Hides the layer for good: visible stays false, so later refresh calls draw nothing.
	 */
	public void disable(MapView map) {
		this.visible = false;
		this.clearOverlays(map);
	}
}
