/*
 * Reads the stock records of one enclosing unit from BEFOGLALOEGYSEGKESZLET into ItemRecord
 * objects, sorted by valasztek descending. findFirstByEnclosingUnit reuses the full query and
 * keeps only the first result.
 */
package hu.melrevel.eta.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hu.melrevel.eta.model.ItemRecord;

import java.util.LinkedList;
import java.util.List;

public class StockQueries {

    public static ItemRecord findFirstByEnclosingUnit(SQLiteDatabase db, Long id)
    {
        // Loads all records and returns the one with the highest valasztek, or null when the unit
        // has none.
        List<ItemRecord> recs = findAllByEnclosingUnit(db, id);
        return recs.size() > 0 ? recs.get(0) : null;
    }

    public static List<ItemRecord> findAllByEnclosingUnit(SQLiteDatabase db, Long enclosingUnit)
    {
        List<ItemRecord> recs = new LinkedList<ItemRecord>();
        String columns[] = new String[] {"befoglaloegysid","keszlethelyid", "szervegys", "fafaj", "valasztek",
                "mennyiseg", "hosszusag", "db",
                "szelesseg", "magassag", "atmeroTipus",  "tipus"};
        String selection = "befoglaloegysid = ?";
        String[] selectionArgs = new String[] {Long.toString(enclosingUnit)};
        String groupBy = null;
        String having = null;
        String orderBy = "valasztek DESC";

        Cursor cursor = db.query("BEFOGLALOEGYSEGKESZLET", columns, selection, selectionArgs, groupBy, having, orderBy);

        while (cursor.moveToNext()) {
            // Positional arguments: the nulls fill the id and two fields this query does not read;
            // the indexes follow the column array above.
            ItemRecord rec = new ItemRecord(null,
                    cursor.getLong(0),
                    cursor.getLong(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getDouble(5),
                    cursor.getInt(6),
                    null,
                    cursor.getInt(7),
                    null,
                    cursor.getInt(8),
                    cursor.getInt(9),
                    cursor.getString(10));
            // The tipus column is not passed to the constructor; it is stored in name afterwards.
            rec.name = cursor.getString(11);
            recs.add(rec);
        }
        cursor.close();

        return recs;
    }

}
