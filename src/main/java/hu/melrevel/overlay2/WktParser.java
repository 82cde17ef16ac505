/*
 * Parses a multi-polygon string into outline and hole rings of GeoPoints, once, in the
 * constructor. Any exception during parsing sets the failed flag instead of propagating. Holes are
 * built before outlines, so after a failure either list may be null or incomplete.
 */
package hu.melrevel.overlay2;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.osmdroid.util.GeoPoint;

import hu.melrevel.core.api.ItemSet;

public class WktParser implements ItemSet {
	
	private boolean failed;
	private List outline;
	private List holes;

	public WktParser(String wktString) {
		failed = false;
		parse(wktString);
	}
	
	private void parse(String wktString) {
		try {
			List holeParts = new LinkedList();
			List polyParts = new LinkedList();
			// Drops a fixed 15-character prefix and 3-character suffix. The rest is split on
			// ")),((" into polygons, and each polygon on "),(" into rings; the first ring is the
			// outline and the others are holes.
			String lines = wktString.substring(15, wktString.length() - 3);
			String[] lineTab = lines.split("\\)\\),\\(\\(");
			for (int j = 0; j < lineTab.length; j++) {
				String linesInLine[] = (lineTab[j]).split("\\),\\(");
				polyParts.add(linesInLine[0]);
				for (int i = 1; i < linesInLine.length; i++) {
					holeParts.add(linesInLine[i]);
				}
			}
			holes = new LinkedList();
			Iterator i = holeParts.iterator();
			while (i.hasNext()) {
				LinkedList locationString = new LinkedList();
				String[] points = ((String) i.next()).split(",");
				for (int j = 0; j < points.length; j++) {
					String[] tab = points[j].split(" ");
					// Each point is x then y, separated by one space, so "19.04 47.49" gives
					// latitude 47.49 and longitude 19.04. A space after a comma leaves an empty
					// first token, which fails to parse.
					GeoPoint point = new GeoPoint(new Double(tab[1]).doubleValue(), new Double(tab[0]).doubleValue());
					locationString.add(point);
				}
				holes.add(locationString);
			}

			outline = new LinkedList();
			i = polyParts.iterator();
			while (i.hasNext()) {
				LinkedList locationString = new LinkedList();
				String[] points = ((String) i.next()).split(",");
				for (int j = 0; j < points.length; j++) {
					String[] tab = points[j].split(" ");
					GeoPoint point = new GeoPoint(new Double(tab[1]).doubleValue(), new Double(tab[0]).doubleValue());
					locationString.add(point);
				}
				outline.add(locationString);
			}
		} catch (Exception e) {
			failed = true;
		}
	}

	@Override
	public List getItems() {
		return outline;
	}

	@Override
	public boolean hasFailed() {
		return failed;
	}

	public List getHoles() {
		return holes;
	}
}
