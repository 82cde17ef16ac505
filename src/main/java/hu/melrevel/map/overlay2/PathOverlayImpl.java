package hu.melrevel.map.overlay2;

import android.content.Context;

import hu.melrevel.overlay2.PathOverlay;

/**
 * The name MapFactory creates a PathOverlay under.
 */
public class PathOverlayImpl extends PathOverlay {
	public PathOverlayImpl(Context ctx) {
		super(ctx);
	}
}
