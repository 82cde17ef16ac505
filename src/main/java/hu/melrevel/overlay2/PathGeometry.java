/*
 * Holds one ring of vertices as E6 latitude and longitude and adds it to its owner overlay's
 * shared path. setPoints stores the vertices and marks them unprojected. buildPath projects them
 * once, in place, and then on each call converts them to screen pixels and appends line segments
 * to the path, which the caller must rewind beforehand.
 */
package hu.melrevel.overlay2;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.Projection;

public class PathGeometry {
	final PathOverlay mPathOverlay;
	int[][] mGeoPoints;
	/**
	 * Holds E6 coordinates until buildPath first projects them; after that the same Point objects
	 * hold projected pixels.
	 */
	ArrayList<Point> mPoints;
	boolean mProjected;

	PathGeometry(PathOverlay pPathOverlay) {
		mPathOverlay = pPathOverlay;
		mGeoPoints = new int[0][2];
		mPoints = new ArrayList(0);
		mProjected = false;
	}

	ArrayList toGeoPoints() {
		int n = mGeoPoints.length;
		ArrayList arrayList = new ArrayList(n);
		for (int i = 0; i < n; i++) {
			arrayList.add(new GeoPoint(mGeoPoints[i][0], mGeoPoints[i][1]));			
		}
		return arrayList;
	}
	
	void setPoints(final List points) {
		final int size = points.size();
		mGeoPoints = new int[size][2];
		mPoints = new ArrayList(size);
		int index = 0;
		for (GeoPoint point: (List<GeoPoint>) points) {
			mGeoPoints[index][0] = point.getLatitudeE6();
			mGeoPoints[index][1] = point.getLongitudeE6();
			mPoints.add(new Point(point.getLatitudeE6(), point.getLongitudeE6()));
			index++;
		}
		mProjected = false;
	}


	protected void buildPath(Projection pProjection) {

		final int size = mPoints.size();
		// Fewer than two points add nothing to the path.
		if (size < 2) {
			return;
		}
		if (!mProjected) {
			for (int index = 0; index < size; index++) {
				Point point = mPoints.get(index);
				pProjection.toProjectedPixels(point.x, point.y, point);
			}
			mProjected = true;
		}
		// lastPoint is the overlay's shared scratchA, updated in place so no Point is allocated
		// per vertex.
		Point lastPoint = pProjection.toPixelsFromProjected(mPoints.get(0), mPathOverlay.scratchA);
        mPathOverlay.path.moveTo(lastPoint.x, lastPoint.y);
        for (int index = 0; index < size; index++)
        {
            final Point screenPoint = pProjection.toPixelsFromProjected(mPoints.get(index), mPathOverlay.scratchB);
            // A vertex within one pixel of Manhattan distance of the last drawn one is skipped.
            // From 10,10, a point at 11,10 is dropped while 11,11 is drawn. Because the loop
            // starts at index 0, the first point is compared with itself and skipped.
            if (Math.abs(screenPoint.x - lastPoint.x) + Math.abs(screenPoint.y - lastPoint.y) > 1) {
            	mPathOverlay.path.lineTo(screenPoint.x, screenPoint.y);
                lastPoint.x = screenPoint.x;
                lastPoint.y = screenPoint.y;
            }
        }
        mPathOverlay.path.close();
	}

}
