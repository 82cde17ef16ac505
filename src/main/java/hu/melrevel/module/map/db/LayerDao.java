/*
 * Static data access for the mobilLayer table, mapping its rows to Layer objects through an open
 * SQLiteDatabase. Within one TIPUS, rows keep a SEQUENCE order: insert appends at count + 1,
 * delete compacts the numbers above the removed row, and moveLayer shifts the rows between the old
 * and new positions by one. Several loaders drop rows whose named file cannot be found under
 * melrevel/eta/layers. Shape lookups add ".shp" to the name, while the others use it as stored.
 * Deleting a shape layer also removes its .shp, .shx and .dbf files once no other row names that
 * file.
 */
package hu.melrevel.module.map.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import hu.melrevel.module.common.FileUtils;
import hu.melrevel.module.map.LayerOrigin;
import hu.melrevel.module.map.MapSourceType;
import hu.melrevel.module.map.model.Layer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LayerDao {
	public static Layer findById(SQLiteDatabase db, String id) {
		return query(db, "ID = ?", new String[] { id });
	}

	/**
	 * The sequence must be non-null, since Integer.toString unboxes it.
	 */
	public static Layer findByTypeAndSequence(SQLiteDatabase db, String type, Integer sequence) {
		return query(db, "TIPUS = ? AND SEQUENCE = ?", new String[] { type, Integer.toString(sequence) });
	}
	
	/**
	 * Only the first matching row is read, and null is returned when none matches. The getters use
	 * the index comments in the column array, so adding or reordering a column means renumbering
	 * every get call below.
	 */
	public static Layer query(SQLiteDatabase db, String where, String[] args) {
		Layer l = null;
		String[] columns = { "ID", "TITLE", "TIPUS", // 0 1 2
				"FILENEV", "ATLATSZOSAG", "KITOLTES", // 3 4 5
				"KORVONALSZIN", "MAPSFORGESTILUS", "ENABLED", // 6 7 8
				"SEQUENCE" // 9
		};
		Cursor cursor = db.query("mobilLayer", columns, where, args, null, null, null);
		if (cursor.moveToNext()) {
			l = new Layer();
			l.id = cursor.getLong(0);
			l.title = cursor.getString(1);
			l.type = cursor.getString(2);
			l.fileName = cursor.getString(3);
			l.opacity = cursor.getInt(4);
			l.fillColor = cursor.getString(5);
			l.outlineColor = cursor.getString(6);
			l.style = cursor.getString(7);
			l.setEnabled(cursor.getInt(8));
			l.sequence = cursor.getInt(9);
		}
		cursor.close();
		return l;
	}
	
	/**
	 * The result is four blocks in this fixed type order, each sorted by SEQUENCE descending.
	 * Other types, such as ESZR_WMS and OPENSTREETMAP, are not included, and no file-existence
	 * check is made here.
	 */
	public static List<Layer> loadAll(SQLiteDatabase db) {
		List<Layer> layers = new ArrayList<Layer>();
		layers.addAll(loadByType(db, MapSourceType.SHAPE));
		layers.addAll(loadByType(db, MapSourceType.OVERLAY_MBTILES));
		layers.addAll(loadByType(db, MapSourceType.BASE_MBTILES));
		layers.addAll(loadByType(db, MapSourceType.MAPSFORGE));
		return layers;
	}

	public static List<Layer> loadByType(SQLiteDatabase db, MapSourceType type) {
		List<Layer> layers = new ArrayList<Layer>();
		String[] columns = { "ID", "TITLE", "TIPUS", // 0 1 2
				"FILENEV", "ATLATSZOSAG", "KITOLTES", // 3 4 5
				"KORVONALSZIN", "MAPSFORGESTILUS", "ENABLED", // 6 7 8
				"SEQUENCE" // 9
		};
		Cursor c = db.query("mobilLayer", columns, "TIPUS = ?", new String[] { type.toString() }, null, null, "SEQUENCE desc");
		while (c.moveToNext()) {
			Layer l = new Layer();
			l.id = c.getLong(0);
			l.title = c.getString(1);
			l.type = c.getString(2);
			l.fileName = c.getString(3);
			l.opacity = c.getInt(4);
			l.fillColor = c.getString(5);
			l.outlineColor = c.getString(6);
			l.style = c.getString(7);
			l.setEnabled(c.getInt(8));
			l.sequence = c.getInt(9);
			layers.add(l);
		}
		c.close();
		return layers;
	}
	
	/**
	 * SEQUENCE and MAPSFORGESTILUS are not read, so sequence stays 0 and style stays null on the
	 * returned layers. An editable list is sorted highest sequence first, and any other list
	 * lowest first.
	 */
	public static List<Layer> loadShapeLayers(SQLiteDatabase db, boolean editable) {
		String orderBy = editable ? "SEQUENCE desc" : "SEQUENCE";
		List<Layer> layers = new ArrayList<Layer>();
		String[] columns = { "ID", "TITLE", "TIPUS", // 0 1 2
				"FILENEV", "ATLATSZOSAG", "KITOLTES", // 3 4 5
				"KORVONALSZIN", "ENABLED" // 6 7
		};
		Cursor c = db.query("mobilLayer", columns, "TIPUS = ?", new String[] { MapSourceType.SHAPE.toString() }, null, null, orderBy);
		while (c.moveToNext()) {
			Layer l = new Layer();
			l.id = c.getLong(0);
			l.title = c.getString(1);
			l.type = c.getString(2);
			l.fileName = c.getString(3);
			l.opacity = c.getInt(4);
			l.fillColor = c.getString(5);
			l.outlineColor = c.getString(6);
			l.setEnabled(c.getInt(7));
			// A row with a file name is kept only if its .shp exists under melrevel/eta/layers; a
			// row without a file name is always kept.
			if(l.fileName==null || FileUtils.findFile("melrevel/eta/layers", l.fileName+".shp")!=null) {
				layers.add(l);
			}			
		}
		c.close();
		return layers;
	}
	
	/**
	 * layer.sequence is the target position and current.sequence, read from the database, is the
	 * old one. The id must exist, because current is dereferenced. Only the rows in between are
	 * written; the row of layer itself is not updated here. Neighbours are matched by layer.type.
	 */
	public static void moveLayer(SQLiteDatabase db, Layer layer) {
		Layer current = findById(db, Long.toString(layer.id));
		if (current.sequence > layer.sequence) {
			// target sequence is lower: shift the layers in between up by one
			for (int i = current.sequence - 1; i >= layer.sequence; i--) {
				// Looping away from the target keeps each queried sequence unique. For example,
				// moving from 5 to 2 shifts 4→5, then 3→4, then 2→3, and no sequence is queried
				// after a shifted row has landed on it.
				Layer l = LayerDao.findByTypeAndSequence(db, layer.type, i);
				if(l!=null) {
					l.sequence++;
					LayerDao.update(db, l);	
				}
			}
		} else if (current.sequence < layer.sequence) {
			// target sequence is higher: shift the layers in between down by one
			for (int i = current.sequence + 1; i <= layer.sequence; i++) {
				// Example: moving from 2 to 5 shifts 3→2, 4→3, then 5→4, leaving 5 free for the
				// moved layer.
				Layer l = LayerDao.findByTypeAndSequence(db, layer.type, i);
				if(l!=null) {
					l.sequence--;
					LayerDao.update(db, l);	
				}
			}
		}
	}	
	
	/**
	 * The id must exist, since l is used without a null check.
	 */
	public static void delete(SQLiteDatabase db, Long id) {
		Layer l = findById(db, Long.toString(id));
		// Compaction runs while the row still exists, so the count includes it. With 4 rows and
		// the deleted row at 2, rows 3 and 4 become 2 and 3; the deletion by ID then removes the
		// right one of the two rows at 2.
		LayerDao.compactSequence(db, l);
		db.execSQL("DELETE FROM mobilLayer WHERE ID = '" + id + "'");
		
		// The unused check runs after the DELETE, so the removed row no longer counts toward the
		// file name.
		if(MapSourceType.SHAPE.toString().equals(l.type) && LayerDao.isFileNameUnused(db, l.fileName)) {
			// remove shape file
			String layerPath = Environment.getExternalStorageDirectory() + File.separator + "melrevel/eta/layers" + File.separator + l.fileName + ".shp";
			File layerFile = new File(layerPath);
			if(layerFile.exists()) {
				layerFile.delete();
			}
			String indexPath = Environment.getExternalStorageDirectory() + File.separator + "melrevel/eta/layers" + File.separator + l.fileName + ".shx";
			File indexFile = new File(indexPath);
			if(indexFile.exists()) {
				indexFile.delete();
			}
			String metaPath = Environment.getExternalStorageDirectory() + File.separator + "melrevel/eta/layers" + File.separator + l.fileName + ".dbf";
			File metaFile = new File(metaPath);
			if(metaFile.exists()) {
				metaFile.delete();
			}
		}
	}

	/**
	 * Layer.setEnabled treats only 1 as enabled, so any other stored value reads back as disabled.
	 */
	public static void setEnabled(SQLiteDatabase db, Long id, Integer enabled) {
		ContentValues values = new ContentValues();
		values.put("ENABLED", enabled);
		db.update("mobilLayer", values, "ID = ?", new String[] { id.toString() });
	}

	/**
	 * Returns null both for an unknown id and when a named file is missing from
	 * melrevel/eta/layers. The file name is looked up as stored, without adding an extension. Only
	 * ID, TITLE, TIPUS, FILENEV and style are filled.
	 */
	public static Layer findVisibleById(SQLiteDatabase db, String id) {
		Layer l = null;
		String[] columns = { "ID", "TITLE", "TIPUS", "FILENEV", "MAPSFORGESTILUS" };
		Cursor c = db.query("mobilLayer", columns, "ID = ?", new String[] { id }, null, null, null);
		if (c.moveToNext()) {
			l = new Layer();
			l.id = c.getLong(0);
			l.title = c.getString(1);
			l.type = c.getString(2);
			l.fileName = c.getString(3);
			l.style = c.getString(4);
			if(l.fileName!=null && 
				FileUtils.findFile("melrevel/eta/layers", l.fileName)==null) {
				l = null;
			}
		}
		c.close();
		return l;
	}
	
	/**
	 * Four base types are merged and sorted by TITLE. SEQUENCE, colours, opacity and ENABLED are
	 * not read, so those fields keep their defaults. The file is checked by its stored name,
	 * without an extension.
	 */
	public static List<Layer> loadBaseLayers(SQLiteDatabase db) {
		List<Layer> layers = new ArrayList<Layer>();
		String[] columns = { "ID", "TITLE", "TIPUS", "FILENEV", "MAPSFORGESTILUS" };
		String[] args = { MapSourceType.ESZR_WMS.toString(), MapSourceType.OPENSTREETMAP.toString(), 
				MapSourceType.BASE_MBTILES.toString(), MapSourceType.MAPSFORGE.toString() };
		Cursor c = db.query("mobilLayer", columns, "TIPUS = ? OR TIPUS = ? OR TIPUS = ? OR TIPUS = ?", args, null, null, "TITLE");
		while (c.moveToNext()) {
			Layer l = new Layer();
			l.id = c.getLong(0);
			l.title = c.getString(1);
			l.type = c.getString(2);
			l.fileName = c.getString(3);
			l.style = c.getString(4);
			if(l.fileName==null || 
				FileUtils.findFile("melrevel/eta/layers", l.fileName)!=null) {
				layers.add(l);
			}
		}
		c.close();
		return layers;
	}	
	
	/**
	 * Only ID, TITLE, TIPUS and FILENEV are filled. The sort direction follows the editable flag,
	 * as in loadShapeLayers.
	 */
	public static List<Layer> loadOverlayLayers(SQLiteDatabase db, boolean editable) {
		String orderBy = editable ? "SEQUENCE desc" : "SEQUENCE";
		List<Layer> layers = new ArrayList<Layer>();
		String[] columns = { "ID", "TITLE", "TIPUS", "FILENEV" };
		Cursor c = db.query("mobilLayer", columns, "TIPUS = ?", new String[] { MapSourceType.OVERLAY_MBTILES.toString() }, null, null, orderBy);
		while (c.moveToNext()) {
			Layer l = new Layer();
			l.id = c.getLong(0);
			l.title = c.getString(1);
			l.type = c.getString(2);
			l.fileName = c.getString(3);
			if(l.fileName==null || 
					FileUtils.findFile("melrevel/eta/layers", l.fileName)!=null) {
					layers.add(l);
				}
		}
		c.close();
		return layers;
	}	
	
	/**
	 * Every column except ORIGIN is overwritten from l, matched by ID. l.id must be non-null.
	 */
	public static void update(SQLiteDatabase db, Layer l) {
		ContentValues values = new ContentValues();
		values.put("TITLE", l.title);
		values.put("TIPUS", l.type);
		values.put("FILENEV", l.fileName);
		values.put("MAPSFORGESTILUS", l.style);
		values.put("KORVONALSZIN", l.outlineColor);
		values.put("KITOLTES", l.fillColor);
		values.put("ATLATSZOSAG", l.opacity);
		values.put("ENABLED", l.getEnabled());
		values.put("SEQUENCE", l.sequence);
		db.update("mobilLayer", values, "ID = ?", new String[] { Long.toString(l.id) });
	}
	
	/**
	 * count(*) always yields one row, so an unknown type gives 0.
	 */
	public static int countByType(SQLiteDatabase db, String type) {
		int count = 0;
		Cursor c = db.rawQuery("select count(*) from mobilLayer where TIPUS = ?", new String[] { type });
		if (c.moveToNext()) {
			count = c.getInt(0);
		}
		c.close();
		return count;
	}
	
	/**
	 * layer.sequence is ignored; the new row goes one past the current count of its type. For
	 * example, with 3 shape rows it gets 4, which puts it first in the descending loaders. The id
	 * of the inserted row is not returned.
	 */
	public static void insert(SQLiteDatabase db, Layer layer) {
		ContentValues values = new ContentValues();
		values.put("TITLE", layer.title);
		values.put("TIPUS", layer.type);
		values.put("FILENEV", layer.fileName);
		values.put("MAPSFORGESTILUS", layer.style);
		values.put("KORVONALSZIN", layer.outlineColor);
		values.put("KITOLTES", layer.fillColor);
		values.put("ATLATSZOSAG", layer.opacity);
		values.put("ENABLED", layer.getEnabled());
		// ORIGIN is set only here, and always to LOCAL.
		values.put("ORIGIN", LayerOrigin.LOCAL.toString());
		
		int next = LayerDao.countByType(db, layer.type) + 1;
		values.put("SEQUENCE", next);
		
		db.insert("mobilLayer", null, values);
	}
	
	/**
	 * The count stands in for the highest sequence, which holds when a type's sequences run 1..n
	 * without gaps. Rows above l.sequence are pulled down one at a time in ascending order. The
	 * row of l is not changed.
	 */
	public static void compactSequence(SQLiteDatabase db, Layer l) {
		int count = LayerDao.countByType(db, l.type);
		if (count > l.sequence) {
			for (int i = l.sequence + 1; i <= count; i++) {
				Layer li = LayerDao.findByTypeAndSequence(db, l.type, i);
				if(li!=null) {
					li.sequence--;
					LayerDao.update(db, li);	
				}
			}
		}
	}
	
	/**
	 * Returns true when no row has this FILENEV. delete calls it only for shape layers, after
	 * their own row is gone.
	 */
	public static boolean isFileNameUnused(SQLiteDatabase db, String fileName) {
		int count = 0;
		Cursor c = db.rawQuery("select count(*) from mobilLayer where FILENEV = ?", new String[] { fileName });
		if (c.moveToNext()) {
			count = c.getInt(0);
		}
		c.close();
		return count<=0;
	}	
}
