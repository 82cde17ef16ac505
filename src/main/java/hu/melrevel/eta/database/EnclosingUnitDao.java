/*
 * Static SQLite access for the enclosing unit table BEFOGLALOEGYS: create, insert, update, delete
 * and several lookups into EnclosingUnit. The modified column marks rows that findAllModified
 * returns, and clearModifiedFlags resets them. nextCode builds the next identifier from the
 * storage location name and the highest existing sequence. createTable drops the table first, so
 * calling it erases all stored units.
 */
package hu.melrevel.eta.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hu.melrevel.eta.model.EnclosingUnit;
import hu.melrevel.eta.util.ProcessingMode;

import java.util.ArrayList;
import java.util.List;

public class EnclosingUnitDao {
    
    /**
     * ID is left out so AUTOINCREMENT assigns it; the returned row id is -1 if the insert fails.
     */
    public static Long insert(SQLiteDatabase db, EnclosingUnit unit) {
        ContentValues values = new ContentValues();
        values.put("azonosito", unit.identifier);
        values.put("tipus", unit.type);
        values.put("keszlethelyid", unit.storageLocationId);
        values.put("xkoord", unit.xCoord);
        values.put("ykoord", unit.yCoord);
        values.put("modified", unit.modified);
        values.put("egyediAzonosito", unit.uniqueCode);
        values.put("allapot", unit.state);
        return db.insert("BEFOGLALOEGYS", null, values);
    }
    

    /**
     * The left join keeps units that have no movements, and group by ID gives one row per unit.
     * Units are ordered by allapot descending, then by identifier. type.toString() must match the
     * stored tipus text.
     */
    public static List<EnclosingUnit> findAllWithMovements(SQLiteDatabase db, Long storageLocationId, ProcessingMode type) {
        List<EnclosingUnit> units = new ArrayList<>();
        // The ninth column is the lowest movement state of the unit, 1000 when it has no movement
        final String query = "select BEFOGLALOEGYS.ID,BEFOGLALOEGYS.keszlethelyid,BEFOGLALOEGYS.tipus,BEFOGLALOEGYS.azonosito,BEFOGLALOEGYS.xkoord,BEFOGLALOEGYS.ykoord,BEFOGLALOEGYS.modified,BEFOGLALOEGYS.egyediAzonosito, min(case when KESZLMOZGAS.state is null then 1000 else KESZLMOZGAS.state end), BEFOGLALOEGYS.allapot from BEFOGLALOEGYS left join KESZLMOZGAS on BEFOGLALOEGYS.ID = KESZLMOZGAS.befoglaloEgysId where BEFOGLALOEGYS.keszlethelyid = ? AND BEFOGLALOEGYS.tipus = ? group by BEFOGLALOEGYS.ID order by BEFOGLALOEGYS.allapot DESC,BEFOGLALOEGYS.azonosito";
        Cursor cursor = db.rawQuery(query,
                new String[]{Long.toString(storageLocationId), type.toString()});
        while(cursor.moveToNext()) {
            // The tenth constructor argument is the derived movement state; for example, movements
            // with states 2 and 5 give 2, and no movements give 1000.
            EnclosingUnit unit = new EnclosingUnit(cursor.getLong(0), cursor.getLong(1),
                    cursor.getString(2), cursor.getString(3), cursor.getDouble(4),
                    cursor.getDouble(5), cursor.getInt(6), cursor.getString(7), cursor.getInt(8), cursor.getInt(9));
            units.add(unit);
        }
        cursor.close();
        return units;
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS BEFOGLALOEGYS");
        // Column order here differs from the select lists, which is fine because every query names
        // its columns.
        db.execSQL("CREATE TABLE BEFOGLALOEGYS ( ID INTEGER PRIMARY KEY AUTOINCREMENT, keszlethelyid INTEGER, tipus TEXT, azonosito TEXT, xkoord REAL, modified INTEGER, egyediAzonosito TEXT, allapot INTEGER, ykoord REAL )");
    }

    public static void deleteById(SQLiteDatabase db, Long id)
    {
        db.execSQL("delete from BEFOGLALOEGYS where ID = ? ", new String[]{Long.toString(id)});
    }

    /**
     * Returns units whose modified flag is 1, without the movement state that findAllWithMovements
     * adds.
     */
    public static List<EnclosingUnit> findAllModified(SQLiteDatabase db) {
        List<EnclosingUnit> units = new ArrayList<EnclosingUnit>();
        String[] columns = new String[] { "ID", "keszlethelyid", "tipus", "azonosito", "xkoord", "ykoord",
                "modified", "egyediAzonosito", "allapot" };
        String selection = "modified = ?";
        String[] selectionArgs = {"1"};
        String groupBy = null;
        String having = null;
        String orderBy = null;
        Cursor cursor = db.query("BEFOGLALOEGYS", columns, selection, selectionArgs, groupBy, having, orderBy);

        while (cursor.moveToNext()) {
            EnclosingUnit unit = new EnclosingUnit(cursor.getLong(0), cursor.getLong(1),
                    cursor.getString(2), cursor.getString(3), cursor.getDouble(4),
                    cursor.getDouble(5), cursor.getInt(6), cursor.getString(7), cursor.getInt(8));
            units.add(unit);
        }
        cursor.close();

        return units;
    }

    public static List<EnclosingUnit> findAllByStorageLocation(SQLiteDatabase db, Long loc)
    {
        List<EnclosingUnit> units = new ArrayList<EnclosingUnit>();
        String[] columns = new String[] { "ID", "keszlethelyid", "tipus", "azonosito", "xkoord", "ykoord",
                "modified", "egyediAzonosito", "allapot" };
        // Returns every unit at the location regardless of type, in no set order.
        String selection = "keszlethelyid = ?";
        String[] selectionArgs = {Long.toString(loc)};
        String groupBy = null;
        String having = null;
        String orderBy = null;
        Cursor cursor = db.query("BEFOGLALOEGYS", columns, selection, selectionArgs, groupBy, having, orderBy);

        while (cursor.moveToNext()) {
            EnclosingUnit unit = new EnclosingUnit(cursor.getLong(0), cursor.getLong(1),
                    cursor.getString(2), cursor.getString(3), cursor.getDouble(4),
                    cursor.getDouble(5), cursor.getInt(6), cursor.getString(7), cursor.getInt(8));
            units.add(unit);
        }
        cursor.close();

        return units;

    }

    /**
     * Writes every column, ID included, to the row with the same ID; if no such row exists nothing
     * changes.
     */
    public static void update(SQLiteDatabase db, EnclosingUnit enc)
    {
        ContentValues values = new ContentValues();
        values.put("ID",enc.id);
        values.put("azonosito", enc.identifier);
        values.put("tipus", enc.type);
        values.put("keszlethelyid", enc.storageLocationId);
        values.put("xkoord", enc.xCoord);
        values.put("ykoord", enc.yCoord);
        values.put("modified", enc.modified);
        values.put("egyediAzonosito", enc.uniqueCode);
        values.put("allapot", enc.state);
        String whereClause = "ID = ?";
        String[] whereArgs = new String[] {Long.toString(enc.id)};
        db.update("BEFOGLALOEGYS", values, whereClause, whereArgs);
    }

    /**
     * Returns null when no row has this ID.
     */
    public static EnclosingUnit findById(SQLiteDatabase db, Long id)
    {
        EnclosingUnit unit = null;
        String[] columns = new String[] { "ID", "keszlethelyid", "tipus", "azonosito", "xkoord", "ykoord",
                "modified", "egyediAzonosito", "allapot" };
        String selection = "ID = ?";
        String[] selectionArgs = {Long.toString(id)};
        String groupBy = null;
        String having = null;
        String orderBy = null;
        Cursor cursor = db.query("BEFOGLALOEGYS", columns, selection, selectionArgs, groupBy, having, orderBy);

        if(cursor.moveToNext()) {
            unit = new EnclosingUnit(cursor.getLong(0), cursor.getLong(1),
                    cursor.getString(2), cursor.getString(3), cursor.getDouble(4),
                    cursor.getDouble(5), cursor.getInt(6), cursor.getString(7), cursor.getInt(8));
        }
        cursor.close();
        return unit;
    }

    public static void clearModifiedFlags(SQLiteDatabase db) {
        // Resets the flag for every flagged row in the table, not only those an earlier
        // findAllModified call returned.
        db.execSQL("UPDATE BEFOGLALOEGYS SET modified=0 WHERE modified==1");
    }

    // Builds the next identifier as "<location name>/<sequence>", padding sequences below 10 with a zero
    public static String nextCode(SQLiteDatabase db, Long storageLocationId)
    {
        // The prefix is the storage location's fnev value from KESZLHELY.
        String[] columns = new String[] { "fnev" };
        String selection = "ID = ?";
        String[] selectionArgs = {Long.toString(storageLocationId)};
        String groupBy = null;
        String having = null;
        String orderBy = null;

        Cursor cursor = db.query("KESZLHELY", columns, selection, selectionArgs, groupBy, having, orderBy);
        String prefix = null;
        if (cursor.moveToNext()) {
            prefix = cursor.getString(0);
        }
        cursor.close();

        // Takes the text after the first '/' as a number; for example, "A/07" and "A/12" give 12,
        // and with no units the max is null, which getInt reads as 0.
        cursor = db.rawQuery("select max(cast( substr(azonosito, instr(azonosito,'/')+1) as integer)) from BEFOGLALOEGYS where keszlethelyid = ?", new String[]{Long.toString(storageLocationId)});
        int maxId = 0;
        if (cursor.moveToNext()) {
            maxId = cursor.getInt(0);
        }
        cursor.close();
        maxId = maxId + 1;
        // Appends 0 below 10, so 0+1 gives "A/01", 9 gives "A/09" and 12+1 gives "A/13".
        return (prefix + "/" + (maxId < 10 ? 0 : "") + maxId);
    }
}
