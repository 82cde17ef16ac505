/*
 * Base for tappable map overlays that keeps a tap listener, a title, a description text and a
 * tap-enabled flag, which starts enabled. Info-view queries and closing are passed to the
 * listener. With no listener set, the view reports closed and close does nothing.
 */
package hu.melrevel.overlay2;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.overlay.Overlay;

import hu.melrevel.core.api.MapLayer;
import hu.melrevel.core.api.MapOverlay;

public abstract class BaseOverlay extends Overlay implements MapOverlay {
	
	protected TapListener listener;
	protected String title;
	protected String snippet;
	protected boolean enabled;
	protected String description;

	public BaseOverlay(ResourceProxy pResourceProxy) {
		super(pResourceProxy);
		enabled = true;
	}

	@Override
	public void setInfoView(MapLayer _listener) {
		// The MapLayer given must be a TapListener, or this cast throws ClassCastException.
		this.listener = (TapListener)_listener;
	}
	
	@Override
	public void setTapEnabled(boolean _enabled) {
		this.enabled = _enabled;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public boolean isInfoViewOpen() {
		if (listener != null) {
			return listener.isOpen();
		} else {
			return false;
		}
	}
	
	@Override
	public void setSnippet(String description) {
		// The text stored here is what getSnippet returns.
		this.description = description;
	}
	
	@Override
	public TapListener getInfoView() {
		return listener;
	}

	@Override
	public void close() {
		if (listener != null) {
			listener.close();
		}
	}
	
	@Override
	public boolean isTapEnabled() {
		return enabled;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getSnippet() {
		return description;
	}
}
