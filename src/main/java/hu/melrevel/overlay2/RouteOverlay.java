/*
 * Draws outline and hole rings, parsed from a label string, as one filled and stroked path. Each
 * ring is a PathGeometry that shares this overlay's path, so draw rewinds the path once and each
 * geometry appends to it. The even-odd fill type set by PathOverlay leaves a hole inside an
 * outline unfilled. Stroke width grows with zoom, and zooms outside 14 to 25 draw nothing.
 */
package hu.melrevel.overlay2;

import android.content.Context;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

import hu.melrevel.core.api.LabeledOverlay;

public class RouteOverlay extends PathOverlay implements LabeledOverlay {
	
	private ArrayList<PathGeometry> holes;
	private ArrayList<PathGeometry> outlines;
	
	public RouteOverlay(Context context) {
		this(new DefaultResourceProxyImpl(context));
	}

	public RouteOverlay(ResourceProxy pResourceProxy) {
		super(pResourceProxy);
		holes = new ArrayList(0);
		outlines = new ArrayList(0);
	}
	
	@Override
	public List getPoints() {
		// Returns one GeoPoint list per outline; holes are not included.
		ArrayList arrayList = new ArrayList(outlines.size());
		for (PathGeometry _geometry : outlines) {
			arrayList.add(_geometry.toGeoPoints());
		}
		return arrayList;
	}

	@Override
	public void setLabel(String label) {
		// hasFailed() is true when parsing failed, so a bad label leaves the current lines
		// unchanged.
		WktParser parser = new WktParser(label);
		if (!parser.hasFailed()) {
			setHoles(parser.getHoles());
			setOutlines(parser.getItems());
		}
	}
	
	public void setHoles(List pointsList) {
		// Replaces all holes. Each inner list must hold GeoPoints, since PathGeometry casts its
		// elements.
		holes = new ArrayList(pointsList.size());
		for (List points : (List<List>) pointsList) {
			PathGeometry _geometry = new PathGeometry(this);
			_geometry.setPoints(points);
			holes.add(_geometry);
		}
	}
	
	public void setOutlines(List pointsList) {
		outlines = new ArrayList(pointsList.size());
		for (List points : (List<List>) pointsList) {
			PathGeometry _geometry = new PathGeometry(this);
			_geometry.setPoints(points);
			outlines.add(_geometry);
		}
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			// Nothing to draw.
			return;
		}

		// For example, zoom 15 strokes 2 pixels wide, and zoom 17 and above strokes 4.
		switch (mapView.getZoomLevel()) {
		case 14:
			strokePaint.setStrokeWidth(1);
			break;
		case 15:
			strokePaint.setStrokeWidth(2);
			break;
		case 16:
			strokePaint.setStrokeWidth(3);
			break;
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
			strokePaint.setStrokeWidth(4);
			break;
		default:	// Invisible; the emptied path takes no taps either.
			path.rewind();
			return;
		}

		final Projection projection = mapView.getProjection();
		path.rewind();
		// The inherited geometry adds nothing unless setPoints was called, because buildPath skips
		// fewer than two points.
		geometry.buildPath(projection);
		for (PathGeometry _geometry : holes) {
			_geometry.buildPath(projection);
		}
		for (PathGeometry _geometry : outlines) {
			_geometry.buildPath(projection);
		}
		canvas.drawPath(path, fillPaint);
		canvas.drawPath(path, strokePaint);
	}
}
