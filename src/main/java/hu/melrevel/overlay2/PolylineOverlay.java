/*
 * Each draw projects every part to screen pixels, strokes it, and caches the pixels in
 * screenParts. hitTest measures taps only against that cache, so it matches only what was last
 * drawn. setPoints keeps the caller's list by reference.
 */
package hu.melrevel.overlay2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

/**
 * Open lines of one or more parts, each a list of GeoPoints. Drawn at zoom 14 to 25 with the
 * widths PathOverlay uses; a tap within tolerance pixels of a line opens the listener.
 */
public class PolylineOverlay extends BaseOverlay {

	private final int tolerance = 20;
	protected final Paint paint = new Paint();
	protected List parts = new ArrayList();
	protected final List screenParts = new ArrayList();

	public PolylineOverlay(Context ctx) {
		super(new DefaultResourceProxyImpl(ctx));
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
	}

	public void setPoints(List parts) {
		this.parts = parts;
	}

	public void setColor(int color) {
		paint.setColor(color);
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		int zoom = mapView.getZoomLevel();
		// The cache is cleared before the zoom check, so a skipped draw also makes every tap miss.
		screenParts.clear();
		if (shadow || zoom < 14 || zoom > 25) {
			return;
		}
		// The width is zoom minus 13, capped at 4: zoom 14 gives 1, zoom 16 gives 3, and zoom 17
		// and above give 4.
		paint.setStrokeWidth(Math.min(zoom - 13, 4));
		Projection pj = mapView.getProjection();
		for (List<GeoPoint> part : (List<List<GeoPoint>>) parts) {
			Path path = new Path();
			List<Point> screen = new ArrayList<>();
			for (GeoPoint gp : part) {
				Point p = pj.toPixels(gp, null);
				// The first point of each part starts a new subpath and later points connect to
				// it; the path is never closed.
				if (screen.isEmpty()) {
					path.moveTo(p.x, p.y);
				} else {
					path.lineTo(p.x, p.y);
				}
				screen.add(p);
			}
			screenParts.add(screen);
			canvas.drawPath(path, paint);
		}
	}

	public boolean hitTest(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		for (List<Point> screen : (List<List<Point>>) screenParts) {
			// A part with fewer than two points has no segment and can never be hit.
			for (int i = 1; i < screen.size(); i++) {
				Point a = screen.get(i - 1), b = screen.get(i);
				float dx = b.x - a.x, dy = b.y - a.y;
				float len = dx * dx + dy * dy;
				// t places the tap's projection on the segment, clamped to 0..1, so distance is
				// measured to the segment rather than the infinite line. For a (0,0), b (100,0)
				// and tap (50,15), t is 0.5 and the distance is 15, a hit. Tap (130,0) clamps t to
				// 1, distance 30, a miss. A zero-length segment uses a.
				float t = len == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.x) * dx + (y - a.y) * dy) / len));
				float ex = a.x + t * dx - x, ey = a.y + t * dy - y;
				// Squared distances avoid a square root; a tolerance of 20 pixels compares against
				// 400.
				if (ex * ex + ey * ey <= tolerance * tolerance) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(final MotionEvent event, final MapView mapView) {
		// Returning false leaves the tap to other overlays when there is no listener or no line is
		// hit.
		if (listener == null || !hitTest(event)) {
			return false;
		}
		// With taps disabled a hit is still consumed, but no bubble opens.
		if (isTapEnabled()) {
			listener.open(this, (GeoPoint) mapView.getProjection().fromPixels((int) event.getX(), (int) event.getY()), 0, 0);
		}
		return true;
	}
}
