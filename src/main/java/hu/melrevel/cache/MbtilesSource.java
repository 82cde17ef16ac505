package hu.melrevel.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hu.melrevel.map.zoom.Viewport;

/**
 * Viewport over an MBTiles SQLite file, opened read-only. Bounds and centre are read once, at
 * construction.
 */
public class MbtilesSource implements Viewport {
	private SQLiteDatabase database;
	private double centerLon, centerLat;
	private double minLon, maxLon, minLat, maxLat;

	public MbtilesSource(String path) {
		this.database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		this.loadBounds();
	}

	private void loadBounds() {
		Cursor cursor = this.database.query("metadata", new String[] { "value" }, "name = 'bounds'", null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			// Bounds text is split as minLon,minLat,maxLon,maxLat. Index 1 goes to minLat and
			// index 2 to maxLon.
			String[] bounds = cursor.getString(0).split(",");
			this.minLon = Double.parseDouble(bounds[0]);
			this.maxLon = Double.parseDouble(bounds[2]);
			this.minLat = Double.parseDouble(bounds[1]);
			this.maxLat = Double.parseDouble(bounds[3]);
			// Midpoint of the range, e.g. minLon 16, maxLon 23 gives 23 - 7/2 = 19.5.
			this.centerLon = this.maxLon - (this.maxLon - this.minLon)/2;
			this.centerLat = this.maxLat - (this.maxLat - this.minLat)/2;
			cursor.close();
		}
	}

	@Override
	public int getMinZoom() {
		Cursor cursor = this.database.query("tiles", new String[] { "count(*)", "zoom_level"}, null, null, "zoom_level", null, "zoom_level", null);
		int minPow = 0;
		int min = -1; // no run yet (zoom 0 can start one)
		int prevZoom = 0;
		// lowest zoom level from which every level holds four times the tiles of the one before
		while (cursor.moveToNext()) {
			int pow = cursor.getInt(0);
			// E.g. counts 2, 8, 32 at zooms 5, 6, 7 give 5. A row that breaks the factor of four
			// resets the run, and 0 is returned when no such run exists.
			min = pow == 4 * minPow ? min == -1 ? prevZoom : min : -1;
			prevZoom = cursor.getInt(1);
			minPow = pow;
		}
		cursor.close();
		return Math.max(min, 0);
	}

	@Override
	public int getMaxZoom() {
		Cursor cursor = this.database.query("tiles", new String[] { "count(*)", "zoom_level"}, null, null, "zoom_level", null, "zoom_level desc", "1");
		if (cursor != null) {
			cursor.moveToFirst();
			int zoom = cursor.getInt(1);
			cursor.close();
			return zoom;
		} else {
			cursor.close();
			return 18;
		}
	}

	@Override
	public double getLatitude() {
		return this.centerLat;
	}

	@Override
	public double getLongitude() {
		return this.centerLon;
	}

	@Override
	public void close() {
		// Closes the database, so later queries on this instance fail.
		this.database.close();
	}
}
