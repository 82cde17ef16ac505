/*
 * Stores polygons in the POLYGON table, with STATE 0 for a draft and 1 for a completed polygon,
 * and loads each one's points through PointDao with a separate query per row. createDraft adds a
 * state-0 row, finishDraft turns every state-0 row into 1, and deleteDraft removes the lowest-ID
 * draft. Lookups by id see only completed polygons.
 */
package hu.melrevel.module.map.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hu.melrevel.module.common.AppUtils;
import hu.melrevel.module.map.model.Polygon;

import java.util.ArrayList;
import java.util.List;

public class PolygonDao {
	public static Polygon findById(SQLiteDatabase db, long id) {
		// The STATE = 1 filter means a draft's id returns null here.
		Cursor c = db.query("POLYGON", new String[] { "ID", "NAME", "DATE", "STATE", "CLOSED" }, "STATE = ? AND ID = ?", new String[] { "1", Long.toString(id) }, null, null, null);
		Polygon p = null;
		if (c.moveToNext()) {
			p = new Polygon(c.getLong(0), c.getString(1), c.getString(2), c.getInt(3), PointDao.loadPoints(db, c.getLong(0)), c.getInt(4));
		}
		c.close();
		return p;
	}
	
	/**
	 * A draft must exist, because findDraft returns null otherwise and getId would throw.
	 */
	public static void deleteDraft(SQLiteDatabase db) {
		PolygonDao.delete(db, PolygonDao.findDraft(db).getId());
	}
	
	public static Polygon findDraft(SQLiteDatabase db) {
		Cursor c = db.query("POLYGON", new String[] { "ID", "NAME", "DATE", "STATE", "CLOSED" }, "STATE = ?", new String[] { "0"}, null, null, "ID");
		// With no draft, moveToNext fails and the getters throw inside the try, so null is
		// returned. Any other exception while building the polygon, including one from loading its
		// points, also yields null.
		c.moveToNext();
		try {
			return new Polygon(c.getLong(0), c.getString(1), c.getString(2), c.getInt(3), PointDao.loadPoints(db, c.getLong(0)), c.getInt(4));
		} catch(Exception e) {
			return null;
		} finally {
			c.close();
		}
	}
	
	/**
	 * Returns the row id from SQLiteDatabase.insert, which is -1 on failure. NAME is left unset.
	 */
	public static long createDraft(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("DATE", AppUtils.currentStamp());
		values.put("STATE", 0);
		values.put("CLOSED", 0);
		return db.insert("POLYGON", null, values);
	}

	public static List<Polygon> loadCompleted(SQLiteDatabase db) {
		List<Polygon> polygons = new ArrayList<Polygon>();
		Cursor c = db.query("POLYGON", new String[] { "ID", "NAME", "DATE", "STATE", "CLOSED" }, "STATE = ?", new String[] { "1" }, null, null, "ID");
		while (c.moveToNext()) {
			polygons.add(new Polygon(c.getLong(0), c.getString(1), c.getString(2), c.getInt(3), PointDao.loadPoints(db, c.getLong(0)), c.getInt(4)));
		}
		c.close();
		return polygons;
	}

	/**
	 * The polygon row and its points are removed by two separate statements.
	 */
	public static void delete(SQLiteDatabase db, Long id) {
		String query = "DELETE FROM POLYGON WHERE ID = '" + id + "'";
		db.execSQL(query);
		query = "DELETE FROM POINT WHERE POL_ID = '" + id + "'";
		db.execSQL(query);
	}

	public static void setClosed(SQLiteDatabase db, Long id, int closed) {
		ContentValues values = new ContentValues();
		values.put("CLOSED", closed);
		db.update("POLYGON", values, "ID = ?", new String[] { id.toString() });
	}	
	
	public static void rename(SQLiteDatabase db, Long id, String text) {
		ContentValues values = new ContentValues();
		values.put("NAME", text);
		db.update("POLYGON", values, "ID = ?", new String[] { id.toString() });
	}
	
	/**
	 * Every row still at state 0 is marked completed, not only the one from the last createDraft.
	 */
	public static void finishDraft(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("STATE", 1);
		db.update("POLYGON", values, "STATE = ?", new String[] { "0"});
	}
}
