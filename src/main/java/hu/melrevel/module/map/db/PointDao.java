/*
 * Reads, appends and removes the vertices of a polygon in the POINT table, linking them by POL_ID
 * and ordering them by ID.
 */
package hu.melrevel.module.map.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedList;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public class PointDao {
	public static List<GeoPoint> loadPoints(SQLiteDatabase db, Long id) {
		List<GeoPoint> points = new LinkedList<GeoPoint>();
		// Points come back in ascending ID order, which is also the order deleteLastPoint undoes
		// from the end.
		Cursor cp = db.query("POINT", new String[] { "ID", "LONGITUDE", "LATITUDE" }, "POL_ID = ?", new String[] { id.toString() }, null, null, "ID");
		while (cp.moveToNext()) {
			// GeoPoint takes latitude first, so column 2 is read before column 1.
			points.add(new GeoPoint(cp.getDouble(2), cp.getDouble(1)));
		}
		cp.close();
		return points;
	}
	
	/**
	 * Removes only the point with the highest ID for this polygon, and nothing when it has no
	 * points.
	 */
	public static void deleteLastPoint(SQLiteDatabase db, long polygonId) {
		db.execSQL("DELETE FROM POINT WHERE POL_ID = ? AND ID = ( SELECT ID FROM POINT WHERE POL_ID = ? ORDER BY ID DESC LIMIT 1 )", new Object[] { polygonId, polygonId });		
	}

	/**
	 * id is the POL_ID of the owning polygon.
	 */
	public static void insertPoint(SQLiteDatabase db, long id, GeoPoint point) {
		ContentValues values = new ContentValues();
		values.put("POL_ID", id);
		values.put("LONGITUDE", point.getLongitude());
		values.put("LATITUDE", point.getLatitude());
		db.insert("POINT", null, values);
	}	
}
