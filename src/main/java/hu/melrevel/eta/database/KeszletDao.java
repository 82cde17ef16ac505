/*
 * Static helpers read and write rows of the SQLite KESZLET table, each taking an open
 * SQLiteDatabase that the caller keeps and closes. Rows map to and from ItemRecord. insertItem
 * writes the full column set, the three list finders share queryItems and its fixed column order,
 * and findFirstByParent loads only some of the columns. recreateTable drops and rebuilds the
 * table, so it must run before other calls on a fresh database, and it erases all existing rows.
 * The exists checks, the delete and the minimum query work directly on the befoglaloegysid or
 * keszlethelyid columns.
 */
package hu.melrevel.eta.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedList;
import java.util.List;

import hu.melrevel.eta.model.ItemRecord;

public class KeszletDao {

    /**
     * Returns the new row ID from SQLiteDatabase.insert, or -1 if the insert failed. ID is not
     * written here because the table assigns it with AUTOINCREMENT.
     */
    public static Long insertItem(SQLiteDatabase db, ItemRecord item){
        ContentValues values = new ContentValues();
        values.put("befoglaloegysid", item.groupId);
        values.put("keszlethelyid", item.subId);
        values.put("szervegys", item.unit);
        values.put("fafaj", item.code);
        values.put("valasztek", item.label);
        values.put("mennyiseg", item.weight);
        values.put("db", item.total);
        values.put("hosszusag", item.quantity);
        values.put("atmero", item.count);
        values.put("tipus", item.sequence);
        values.put("szelesseg",item.minCount);
        values.put("magassag",item.maxCount);
        values.put("atmeroTipus", item.note);
        values.put("azonosito", item.extraNote);
        return db.insert("KESZLET", null, values);
    }

    public static List<ItemRecord> findByParentAndWoodType(SQLiteDatabase db, Long parent, String woodType){
        // The parent is bound as its decimal string. A null parent throws NullPointerException
        // when it is unboxed, before any query runs.
        return queryItems(db,"befoglaloegysid = ? AND fafaj = ?",new String[]{Long.toString(parent),woodType});
    }

    public static List<ItemRecord> findByParentWoodTypeDiameter(SQLiteDatabase db, Long parent, String woodType, Integer diameter){
        // All three conditions must match. The diameter is bound as text, so for example 32
        // becomes "32".
        return queryItems(db,"befoglaloegysid = ? AND fafaj = ? AND atmero = ?"
                ,new String[]{Long.toString(parent),woodType,Integer.toString(diameter)});
    }

    /**
     * Every list finder uses this. The query has no ORDER BY, so rows come back in whatever order
     * SQLite yields, and each row becomes one ItemRecord. The projection order fixes the cursor
     * index passed at each constructor position below, so adding or moving a column means changing
     * both lists together.
     */
    private static List<ItemRecord> queryItems(SQLiteDatabase db, String whereStatement, String[] whereValues){
        List<ItemRecord> list = new LinkedList<>();
        Cursor cursor = db.query("KESZLET",
                new String[]{"ID","befoglaloegysid","keszlethelyid","szervegys","fafaj","valasztek","mennyiseg","hosszusag","atmero","db","tipus","szelesseg","magassag","atmeroTipus","azonosito"},
                whereStatement
                , whereValues,
                null, null, null);
        while(cursor.moveToNext()){
            list.add(new ItemRecord(cursor.getLong(0),
                    cursor.getLong(1), cursor.getLong(2), cursor.getString(3),
                    cursor.getString(4), cursor.getString(5), cursor.getDouble(6),
                    cursor.getInt(7), cursor.getInt(8), cursor.getInt(9),
                    cursor.getInt(10), cursor.getInt(11), cursor.getInt(12),
                    cursor.getString(13),cursor.getString(14)));
        }
        // The cursor is closed once all rows are read. An empty result gives an empty list, never
        // null.
        cursor.close();
        return list;
    }

    public static void recreateTable(SQLiteDatabase db){
        // Dropping first discards every existing stock row, so callers must load the data again
        // afterwards.
        String dropQueryTable = "DROP TABLE IF EXISTS KESZLET";
        db.execSQL(dropQueryTable);
        String createQueryTable = "CREATE TABLE KESZLET ( " +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "befoglaloegysid INTEGER, " +
                "keszlethelyid INTEGER, " +
                "szervegys TEXT, " +
                "fafaj TEXT, " +
                "valasztek TEXT, " +
                "hosszusag INTEGER, " +
                "atmero INTEGER, " +
                "db INTEGER, " +
                "tipus INTEGER, " +
                "szelesseg TEXT, " +
                "magassag TEXT, " +
                "atmeroTipus TEXT, " +
                "azonosito TEXT, " +
                "mennyiseg REAL )";

        db.execSQL(createQueryTable);
    }

    public static boolean existsByLocation(SQLiteDatabase db, Long id){
        // Only the ID column is fetched, because the method needs to know only whether at least
        // one row exists.
        Cursor cursor = db.query("KESZLET", new String[]{"ID"}, "keszlethelyid = ?", new String[]{Long.toString(id)}, null, null, null);
        boolean result = cursor.moveToNext();
        cursor.close();
        return result;
    }

    public static void deleteByParent(SQLiteDatabase db, Long parent){
        // Removes every item under the parent in one statement. Zero matching rows is not an
        // error.
        String query = "delete from KESZLET where befoglaloegysid = ? ";
        db.execSQL(query,new String[]{Long.toString(parent)});
    }

    public static List<ItemRecord> findByParent(SQLiteDatabase db, Long parent) {
        return queryItems(db,"befoglaloegysid = ?",new String[]{Long.toString(parent)});
    }

    /**
     * Returns null when the parent has no items. Otherwise it returns the first row SQLite yields,
     * since there is no ordering. Only the listed columns are loaded, so weight, total, count,
     * sequence and extraNote are not set here.
     */
    public static ItemRecord findFirstByParent(SQLiteDatabase db, Long parent){
        ItemRecord item = null;
        Cursor cursor = db.query("KESZLET",
                new String[]{"ID","keszlethelyid","szervegys","fafaj","valasztek","hosszusag","szelesseg","magassag","atmeroTipus"},
                "befoglaloegysid = ?",new String[]{Long.toString(parent)},
                null, null, null);
        if(cursor.moveToNext()){
            item = new ItemRecord();
            item.id = cursor.getLong(0);
            // groupId is taken from the argument rather than the cursor, because befoglaloegysid
            // is not in the projection.
            item.groupId = parent;
            item.subId = cursor.getLong(1);
            item.unit = cursor.getString(2);
            item.code = cursor.getString(3);
            item.label = cursor.getString(4);
            item.quantity = cursor.getInt(5);
            item.minCount = cursor.getInt(6);
            item.maxCount = cursor.getInt(7);
            item.note = cursor.getString(8);
        }
        cursor.close();
        return item;
    }

    public static boolean existsByParent(SQLiteDatabase db, Long parent){
        Cursor cursor = db.query("KESZLET",
                new String[]{"ID"},
                "befoglaloegysid = ?",new String[]{Long.toString(parent)},
                null, null, null);
        boolean isExists = cursor.moveToNext();
        cursor.close();
        return isExists;
    }

    public static int minDiameterByParent(SQLiteDatabase db, Long parent) {
        int diameter = 0;
        // An aggregate with no GROUP BY yields one row even when no item matches, and min is NULL
        // in that case. The 0 default applies only to a cursor with no row.
        String query = "select min(atmero) from KESZLET where befoglaloegysid = ?";
        Cursor cursor = db.rawQuery(query,new String[]{Long.toString(parent)});
        if(cursor.moveToNext()){
            diameter = cursor.getInt(0);
        }
        cursor.close();
        return diameter;
    }

}
