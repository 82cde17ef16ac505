/*
 * Stores code and name pairs in the JOGCIM table and looks up every name for a code. createTable
 * drops the table first, so it erases stored pairs.
 */
package hu.melrevel.eta.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hu.melrevel.eta.model.StringPair;

import java.util.LinkedList;
import java.util.List;

public class TitleDao {

    /**
     * Pairs are not unique, so inserting the same key twice leaves two rows.
     */
    public static Long insert(SQLiteDatabase db, StringPair sp) {
        ContentValues values = new ContentValues();
        values.put("kod", sp.key);
        values.put("nev", sp.value);
        return db.insert("JOGCIM", null, values);
    }

    /**
     * Names come back sorted by nev, duplicates included; an unknown code gives an empty list.
     */
    public static List<String> findNames(SQLiteDatabase db, String code) {
        List<String> res = new LinkedList<String>();
        String selection = "kod = ?";
        String[] selectionArgs = new String[] {code};
        Cursor cursor = db.query("JOGCIM", new String[]{"nev"}, selection, selectionArgs, null, null, "nev");
        while(cursor.moveToNext()) {
            res.add(cursor.getString(0));
        }
        cursor.close();
        return res;
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS JOGCIM");
        db.execSQL("CREATE TABLE JOGCIM ( ID INTEGER PRIMARY KEY AUTOINCREMENT, kod TEXT, nev TEXT )");
    }

}
