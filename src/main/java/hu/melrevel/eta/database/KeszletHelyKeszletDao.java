/*
 * Reads the KESZLETHELYKESZLET rows for one keszlethelyid into ItemRecord objects, ordered by
 * valasztek descending. It fills only the fields taken from keszlethelyid, szervegys, fafaj,
 * valasztek and mennyiseg, and stores tipus in name.
 */
package hu.melrevel.eta.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedList;
import java.util.List;

import hu.melrevel.eta.model.ItemRecord;

public class KeszletHelyKeszletDao {

    public static List<ItemRecord> findByLocation(SQLiteDatabase db, Long locationId){
        List<ItemRecord> list = new LinkedList<>();
        Cursor cursor = db.query("KESZLETHELYKESZLET",
                new String[]{"keszlethelyid","szervegys","fafaj","valasztek","mennyiseg","tipus"},
                "keszlethelyid = ?", new String[]{Long.toString(locationId)},
                null, null, "valasztek DESC");
        while(cursor.moveToNext()){
            // The ID, the parent ID and the numeric fields that this table lacks are passed as
            // null.
            ItemRecord item = new ItemRecord(null,null,
                    cursor.getLong(0),cursor.getString(1),
                    cursor.getString(2),cursor.getString(3),
                    cursor.getDouble(4),null,
                    null,null,null,null,null,null);
            item.name = cursor.getString(5);
            list.add(item);
        }
        cursor.close();
        return list;
    }
}
