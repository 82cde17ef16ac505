/*
 * Keeps the PARTNER table of code and name pairs, held in LoginCredentials objects: recreateTable
 * empties it by dropping and recreating it, insertPartner adds one pair and getPartners reads them
 * all back.
 */
package hu.melrevel.eta.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hu.melrevel.eta.model.LoginCredentials;

import java.util.ArrayList;
import java.util.List;

public class PartnerDao {

    public static Long insertPartner(SQLiteDatabase db, LoginCredentials entity) {
        ContentValues itemValues = new ContentValues();
        itemValues.put("kod", entity.code);
        itemValues.put("nev", entity.name);

        return db.insert("PARTNER", null, itemValues);
    }

    public static void recreateTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + "PARTNER");
        db.execSQL("CREATE TABLE PARTNER ( ID INTEGER PRIMARY KEY AUTOINCREMENT, kod TEXT, nev TEXT )");
    }

    /**
     * Returns an empty list, not null, when the table has no rows; with no ORDER BY, the row order
     * is whatever SQLite yields.
     */
    public static List<LoginCredentials> getPartners(SQLiteDatabase db) {
        List<LoginCredentials> partnerList = new ArrayList<>();
        Cursor c = db.query("PARTNER", new String[]{"kod", "nev"}, null, null, null, null, null);
        while (c.moveToNext()) {
            partnerList.add(new LoginCredentials(c.getString(0), c.getString(1)));
        }
        c.close();
        return partnerList;
    }

}
