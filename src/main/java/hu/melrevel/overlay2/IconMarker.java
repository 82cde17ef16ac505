/*
 * Draws one icon, with an optional shadow under it, at a geographic position on the map, and opens
 * the tap listener when a confirmed tap lands on it. draw works out the icon's pixel bounds around
 * an anchor and leaves them on the drawable. hitTest reuses those bounds, so hit testing depends
 * on the last draw. Zooms outside 14 to 25 hide the marker unless zoomFiltered is set.
 */
package hu.melrevel.overlay2;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

import hu.melrevel.core.api.IconOverlay;

public class IconMarker extends BaseOverlay implements IconOverlay {

	protected Drawable icon;
	protected Drawable shadow;
	protected float rotation;
	private boolean zoomFiltered;
	protected float alpha;
	protected GeoPoint position;
	protected float anchorU;
	protected float anchorV;
	protected Point pixelPos;
	protected boolean visible;
	protected boolean flat;

	public IconMarker(MapView mapView) {
		this(mapView, new DefaultResourceProxyImpl(mapView.getContext()));
	}

	public IconMarker(MapView mapView, ResourceProxy pResourceProxy) {
		super(pResourceProxy);
		zoomFiltered = false;
		rotation = 0;
		alpha = 1;
		position = new GeoPoint(0.0, 0.0);
		anchorU = 0.5f;
		anchorV = 0.5f;
		pixelPos = new Point();
		visible = true;
		flat = false;
		icon = pResourceProxy.getDrawable(ResourceProxy.bitmap.marker_default);
	}

	@Override
	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	@Override
	public void setPosition(GeoPoint position) {
		// A clone is kept, so later changes to the caller's GeoPoint do not move the marker.
		this.position = position.clone();
	}

	public boolean hitTest(MotionEvent event, MapView mapView) {
		final Projection pj = mapView.getProjection();
		pj.toPixels(position, pixelPos);
		Rect screenRect = pj.getIntrinsicScreenRect();
		// toPixels output is shifted by the intrinsic screen rect, so adding its left and top puts
		// the touch in the same space. Subtracting the marker's pixel position then makes the
		// touch relative to the anchor, matching the bounds set in draw.
		final int offsetX = -pixelPos.x + screenRect.left + (int)event.getX();
		final int offsetY = -pixelPos.y + screenRect.top + (int)event.getY();
		// Uses the bounds from the last draw, empty when that draw hid the marker.
		Rect bounds = icon.getBounds();
		return bounds.contains(offsetX, offsetY);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			// Nothing to draw.
			return;
		}
		if (icon == null) {
			return;
		}
		if (!zoomFiltered) {
			switch (mapView.getZoomLevel()) {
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
			case 25:
				break;
			default:	// Invisible; empty bounds make hitTest miss too.
				icon.setBounds(0, 0, 0, 0);
				return;
			}
		}
		Projection pj = mapView.getProjection();
		pj.toPixels(position, pixelPos);
		int iconWidth = icon.getIntrinsicWidth();
		int iconHeight = icon.getIntrinsicHeight();
		Rect rect = new Rect(0, 0, iconWidth, iconHeight);
		// Shifting by the anchor fraction places the anchor at the origin: a 40 by 40 icon with
		// anchor 0.5, 0.5 gets bounds from -20,-20 to 20,20.
		rect.offset(-(int)(anchorU * iconWidth), -(int)(anchorV * iconHeight));
		icon.setBounds(rect);
		// Alpha runs from 0 to 1 and is scaled to the drawable's 0 to 255, so 1 gives 255.
		icon.setAlpha((int)(alpha * 255));
		float _rotation;
		// A flat marker turns only by its own rotation; otherwise the map orientation is taken
		// into account as well.
		if (flat) {
			_rotation = -rotation;
		} else {
			_rotation = mapView.getMapOrientation() - rotation;
		}
		if (this.shadow != null) {
			iconWidth = this.shadow.getIntrinsicWidth();
			iconHeight = this.shadow.getIntrinsicHeight();
			rect = new Rect(0, 0, iconWidth, iconHeight);
			rect.offset(-(int)(anchorU * iconWidth), -(int)(anchorV * iconHeight));
			this.shadow.setBounds(rect);
			// The shadow is drawn first so the icon paints over it.
			drawAt(canvas, this.shadow, pixelPos.x, pixelPos.y, false, _rotation);
		}
		drawAt(canvas, icon, pixelPos.x, pixelPos.y, false, _rotation);
	}

	@Override
	public boolean onSingleTapConfirmed(final MotionEvent event, final MapView mapView) {
		if (listener == null) {
			return false;
		}
		final boolean hitTest = hitTest(event, mapView);
		if (hitTest) {
			if (isTapEnabled()) {
				Projection pj = mapView.getProjection();
				GeoPoint tapPoint = (GeoPoint)pj.fromPixels((int)event.getX(), (int)event.getY());
				listener.open(this, tapPoint, 0, 0);
			}
		}
		// Returns the hit even when taps are disabled, so a disabled marker still consumes taps on
		// it.
		return hitTest;
	}
}
