/*
 * Queries KESZLETVIEW for ItemRecord rows that match one scope filter plus a valasztek value.
 * Outside CSOPORTOS processing, the rows must also match a fafaj value.
 */
package hu.melrevel.eta.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedList;
import java.util.List;

import hu.melrevel.eta.model.ItemRecord;
import hu.melrevel.eta.util.ProcessingMode;

public class KeszletViewDao {

    public static List<ItemRecord> findViewItems(SQLiteDatabase db, Long parentId, Long locationId,
                                                 String groupCode, String shortCode,String choice, String processingMode){
        List<ItemRecord> list = new LinkedList<>();
        String queryParam;
        String whereClause ;
        // Exactly one scope applies, in priority order: parentId, then locationId, then groupCode
        // matched inside the semicolon-delimited szervegys list.
        if(parentId != null){
            queryParam = "befoglaloegysid = ? ";
            whereClause = Long.toString(parentId);
        }else if(locationId != null){
            queryParam = "keszlethelyid = ? ";
            whereClause = Long.toString(locationId);
        }else{
            queryParam = "szervegys like ? ";
            whereClause = "%;"+groupCode+";%";
        }
        // valueOf throws IllegalArgumentException for a name that is not a ProcessingMode
        // constant.
        ProcessingMode mode = ProcessingMode.valueOf(processingMode);
        queryParam +=" AND valasztek = ? ";
        // group processing does not filter by wood type
        String woodTypeParam = ProcessingMode.CSOPORTOS.equals(mode)?"":" AND fafaj = ?";
        queryParam += woodTypeParam;
        String[] pars;
        // The bind array must match the placeholders built above. For example, CSOPORTOS with
        // parent 7 gives two placeholders bound to {"7", choice}. Any other mode adds a third
        // placeholder, with shortCode bound to fafaj.
        if(ProcessingMode.CSOPORTOS.equals(mode)){
            pars = new String[]{whereClause,choice};
        }else{
            pars = new String[]{whereClause, choice,shortCode};
        }
        Cursor cursor = db.query("KESZLETVIEW",
                new String[]{"befoglaloegysid","keszlethelyid","szervegys","azonosito","tipus","fafaj","valasztek","mennyiseg","hosszusag","atmeroTipus","atmero","db","szelesseg","magassag"},
                queryParam, pars,
                null, null, null);
        while(cursor.moveToNext()){
            // Cursor indexes are not read in projection order. atmeroTipus (index 9) goes to the
            // last argument, and tipus (index 4) and azonosito (index 3) are set as name and
            // description after construction.
            ItemRecord item = new ItemRecord(null,
                    cursor.getLong(0), cursor.getLong(1),cursor.getString(2),
                    cursor.getString(5), cursor.getString(6),cursor.getDouble(7),cursor.getInt(8),
                    cursor.getInt(10),cursor.getInt(11),null,
                    cursor.getInt(12),cursor.getInt(13),cursor.getString(9));
            item.name = cursor.getString(4);
            item.description = cursor.getString(3);
            list.add(item);
        }
        cursor.close();
        return list;
    }
}
