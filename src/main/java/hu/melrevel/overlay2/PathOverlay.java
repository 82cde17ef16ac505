package hu.melrevel.overlay2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.MotionEvent;

import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;


public class PathOverlay extends BaseOverlay implements hu.melrevel.core.api.PathOverlay {

	private final int tolerance = 80;
	protected final Path path;
	protected Paint fillPaint;
	protected Paint strokePaint;
	protected PathGeometry geometry;
	final Point scratchA = new Point();
	final Point scratchB = new Point();
	protected final float strokeWidthDefault = 3;

	public PathOverlay(final Context ctx) {
		this(new DefaultResourceProxyImpl(ctx));
	}

	public PathOverlay(final ResourceProxy pResourceProxy) {
		super(pResourceProxy);
		path = new Path();
		fillPaint = new Paint();
		// Fill stays transparent until setFillColor, so only the stroke shows by default.
		fillPaint.setColor(Color.TRANSPARENT);
		fillPaint.setStyle(Style.FILL);
		strokePaint = new Paint();
		strokePaint.setColor(Color.BLACK);
		strokePaint.setStrokeWidth(strokeWidthDefault);
		strokePaint.setStyle(Style.STROKE);
		strokePaint.setAntiAlias(true);
		this.geometry = new PathGeometry(this);
		// Even-odd fill makes rings nested inside another ring unfilled.
		path.setFillType(Path.FillType.EVEN_ODD);
	}
	
	/**
	 * Set the stroke width
	 * @param w the stroke width
	 */
	@Override
	public void setWidth(final float w) {
		// draw overwrites the width at every visible zoom, so this lasts only until the next draw.
		strokePaint.setStrokeWidth(w);
	}
	
	/**
	 * Set the stroke colour
	 * @param color the stroke colour
	 */
	@Override
	public void setColor(final int color) {
		strokePaint.setColor(color);
	}

	/**
	 * Set fill colour and transparency
	 * @param col the fill colour
	 * @param alpha the fill alpha
	 */
	public void setFillColor(final int col, final int alpha) {
		fillPaint.setColor(col);
		// Alpha is set after the colour because setColor also replaces the alpha.
		fillPaint.setAlpha(alpha);
	}

	public void setFillColor(final int col) {
		fillPaint.setColor(col);
	}

	/**
	 * Set stroke colour and width; draw still sets the width by zoom.
	 */
	public void setStroke(final int color, final int width) {
		strokePaint.setColor(color);
		strokePaint.setStrokeWidth(width);
	}

	/**
	 * Set path coordinates as a list of GeoPoints
	 * @param points the path coordinates
	 */
	@Override
	public void setPoints(final List points) {
		geometry.setPoints(points);
	}

	/**
	 * Opens the listener at the given point if tapping is enabled.
	 * 
	 * @param map the MapView
	 * @param geoPoint the GeoPoint
	 */
	@Override
	public void open(MapView map, GeoPoint geoPoint) {
		if (isTapEnabled()) {
			map.getProjection();
			listener.open(this, geoPoint, 0, 0);
		}

	}

	public boolean hitTest(final MotionEvent event) {
		// The path holds screen coordinates from the last draw; nothing drawn yet means no hit.
		if (path.isEmpty()) {
			return false;
		}
		RectF bounds = new RectF();
		path.computeBounds(bounds, true);
		Region region = new Region();
		// Region.setPath needs a clip region; the path's own bounds keep the whole shape.
		region.setPath(path, new Region((int)bounds.left, (int)bounds.top, (int) bounds.right, (int) bounds.bottom));
		// Only taps inside the filled area count, not near the stroke; with even-odd fill, taps in
		// holes miss.
		if (region.contains((int)event.getX(), (int)event.getY())) {
			return true;
		}
		return false;
	}
	
	@Override
	public List getPath() {
		return geometry.toGeoPoints();
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			// Nothing to draw.
			return;
		}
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
		final Projection pj = mapView.getProjection();
		path.rewind();
		geometry.buildPath(pj);
		canvas.drawPath(path, fillPaint);
		canvas.drawPath(path, strokePaint);
	}

	@Override
	public boolean onSingleTapConfirmed(final MotionEvent event, final MapView mapView) {
		// Without a listener the tap is never consumed and passes to other overlays.
		if (listener == null) {
			return false;
		}
		final boolean eventOnPath = hitTest(event);
		if (eventOnPath) {
			if (isTapEnabled()) {
				Projection pj = mapView.getProjection();
				GeoPoint tapPoint = (GeoPoint)pj.fromPixels((int)event.getX(), (int)event.getY());
				listener.open(this, tapPoint, 0, 0);
			}
		}
		return eventOnPath;
	}

}
