/*
 * Draws a raw list of map items as one overlay. setItems swaps in the caller's list by reference,
 * and each draw pass renders only the IconMarker entries in list order.
 */
package hu.melrevel.map.overlay2;

import android.content.Context;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.views.MapView;

import hu.melrevel.core.api.ListOverlay;
import hu.melrevel.overlay2.BaseOverlay;
import hu.melrevel.overlay2.IconMarker;

/**
 * A list of markers drawn as one overlay; index is the selected item.
 */
public class ItemListOverlay extends BaseOverlay implements ListOverlay {
	private List items = new ArrayList();
	/**
	 * -1 until setIndex is called; setIndex stores any value without a range check.
	 */
	private int index = -1;

	public ItemListOverlay(Context ctx) {
		super(new DefaultResourceProxyImpl(ctx));
	}

	@Override
	public List getItems() {
		return items;
	}

	@Override
	public void setItems(List aItems) {
		items = aItems;
	}

	@Override
	public void setIndex(int aIndex) {
		index = aIndex;
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		for (Object item : items) {
			// The list is untyped, so any entry that is not an IconMarker is skipped without
			// error.
			if (item instanceof IconMarker) {
				((IconMarker) item).draw(canvas, mapView, shadow);
			}
		}
	}
}
