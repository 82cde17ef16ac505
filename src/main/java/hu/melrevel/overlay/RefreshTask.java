/*
 * Main-thread tick that redraws every ShapeLayer in the owner's layerMap against the current map
 * view, then has OverlayManager.scheduleRefresh post the next run one second later.
 */
package hu.melrevel.overlay;

import java.util.Iterator;

class RefreshTask implements Runnable {
	final OverlayManager owner;

	RefreshTask(OverlayManager owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if (this.owner.mapView != null && this.owner.layerMap != null) {
			Iterator layerIt = this.owner.layerMap.keySet().iterator();
			while (layerIt.hasNext()) {
				String path = (String)layerIt.next();
				// A key may map to null, and such entries are skipped.
				if (this.owner.layerMap.get(path) != null) {
					((ShapeLayer)this.owner.layerMap.get(path)).refresh(this.owner.mapView);
				}
			}
		}
		// Stops rescheduling once refresh() has nulled layerMap. A later setPoints restarts the
		// loop.
		if (this.owner.layerMap != null)
			this.owner.scheduleRefresh();
		else
			this.owner.refreshEnded = true;
	}
}
