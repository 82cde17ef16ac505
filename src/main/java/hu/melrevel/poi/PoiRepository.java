/*
 * Searches a read-only SQLite table of named places, either by a substring of the name or by
 * nearness to a point, and returns GeoResult lists. Each query opens the database at dbPath, reads
 * all matching rows and closes it again, so no connection is held between calls.
 */
package hu.melrevel.poi;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hu.melrevel.module.map.service.GeoMeasure;
import hu.melrevel.util.StorageHelper;
import hu.melrevel.map.geocode.GeoResult;
import hu.melrevel.map.geocode.Geocoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.osmdroid.util.GeoPoint;

public class PoiRepository implements Geocoder {

	/**
	 * These fields are public and not final, so other code can change these names, which are built
	 * into the SQL, before a query runs.
	 */
	public static String DB_FOLDER = "sqlite";
	public static String DB_FILE = "poi.db";
	public static String TABLE = "place";
	public static String NAME_COLUMN = "NAME";
	public static String LAT_COLUMN = "LAT";
	public static String LON_COLUMN = "LON";

	private String dbPath;

	public PoiRepository(Context context, boolean directSource) {
		this.dbPath = StorageHelper.resolveFile(context, DB_FILE, DB_FOLDER, directSource).getPath();
	}

	/**
	 * Runs one selection with bound ? arguments and maps each row to a GeoResult in query order. A
	 * query with no match gives an empty list.
	 */
	private List queryPois(String where, String[] args) {
		List poiList = new LinkedList();

		SQLiteDatabase sqlite = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

		Cursor c = sqlite.query(TABLE,
				                new String[] {
						NAME_COLUMN,
						LAT_COLUMN,
						LON_COLUMN
				}, where, args,
				null, null, null);

		while (c.moveToNext()) {
			GeoResult gr = new GeoResult();
			gr.name = c.getString(0);
			gr.latitude = c.getDouble(1);
			gr.longitude = c.getDouble(2);

			poiList.add(gr);
		}
		c.close();
		sqlite.close();

		return poiList;
	}

	@Override
	public List reverseGeocode(Double latitude, Double longitude) {
		// Builds a box of ±0.1045° latitude and ±0.106° longitude around the point; for example,
		// latitude 47.5 gives 47.3955 to 47.6045. The bounds are strict, so places exactly on the
		// edge are excluded.
		Double minLat = latitude - 0.1045;
		Double maxLat = latitude + 0.1045;
		Double minLon = longitude - 0.106;
		Double maxLon = longitude + 0.106;

		String where = LAT_COLUMN + " > ?" +
				       " AND " + LAT_COLUMN + " < ?" +
				       " AND " + LON_COLUMN + " > ?" +
				       " AND " + LON_COLUMN + " < ? ";

		List poiList = this.queryPois(where, new String[] {
			minLat.toString(),
			maxLat.toString(),
			minLon.toString(),
			maxLon.toString()
		});

		List result = new LinkedList();
		List distances = new LinkedList();
		// Places are grouped by exact distance, so equal distances share one list and keep their
		// query order. distances holds each value once for sorting.
		Map poiMap = new HashMap();

		Iterator i = poiList.iterator();
		while (i.hasNext()) {
			GeoResult gr = (GeoResult)i.next();
			Double distance = GeoMeasure.distance(new GeoPoint(
                    latitude.doubleValue(),
			longitude.doubleValue()), new GeoPoint(
                    gr.latitude.doubleValue(),
			gr.longitude.doubleValue()));

			if (poiMap.containsKey(distance)) {
				List items = (List)poiMap.get(distance);
				items.add(gr);
			} else {
				distances.add(distance);
				List items = new ArrayList();
				items.add(gr);
				poiMap.put(distance, items);
			}
		}
		// Sorts in ascending order, so the nearest places come first in the result.
		Collections.sort(distances);
		i = distances.iterator();
		while (i.hasNext()) {
			Double d = (Double)i.next();
			List l = (List)poiMap.get(d);
			result.addAll(l);
		}

		return result;
	}

	@Override
	public List geocode(String pattern) {
		List poiList = new LinkedList();

		// The pattern is wrapped in %, so park becomes %park% and matches anywhere in the name.
		// Any % or _ inside the pattern also acts as a wildcard.
		String where = NAME_COLUMN + " LIKE ?";

		SQLiteDatabase sqlite = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

		Cursor c = sqlite.query(TABLE,
				new String[] {
						NAME_COLUMN,
						LAT_COLUMN,
						LON_COLUMN
				}, where, new String[] { "%" + pattern + "%" },
				null, null, null);

		while (c.moveToNext()) {
			GeoResult gr = new GeoResult();
			gr.name = c.getString(0);
			gr.latitude = c.getDouble(1);
			gr.longitude = c.getDouble(2);

			poiList.add(gr);
		}
		c.close();
		sqlite.close();

		return poiList;
	}
}
