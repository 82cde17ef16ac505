/*
 * Looks up and stores the szorzo multiplier of the SARANG_SZAMITAS table, keyed by species code
 * and valasztek together; recreateTable drops the table and creates it empty before rows are
 * inserted.
 */
package hu.melrevel.eta.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hu.melrevel.eta.model.Measurement;

public class ForestryMultiplierDao {
    /**
     * Returns null when no row matches both values; if several rows match, only the first one the
     * cursor yields is used.
     */
    public static Double findMultiplier(SQLiteDatabase db, String speciesCode, String selection) {
        Cursor cursor = db.query("SARANG_SZAMITAS", new String[]{"szorzo"},
                "fafaj = ? AND valasztek = ?", new String[]{speciesCode, selection}, null, null, null);

        Double result = null;
        if (cursor.moveToNext()) {
            result = cursor.getDouble(0);
        }

        cursor.close();

        return result;
    }

    /**
     * Maps the Measurement fields code, name and amount to fafaj, valasztek and szorzo; the result
     * is insert's row id, -1 if the insert failed.
     */
    public static Long insertMultiplier(SQLiteDatabase database, Measurement dto) {
        ContentValues values = new ContentValues();
        values.put("fafaj", dto.code);
        values.put("valasztek", dto.name);
        values.put("szorzo", dto.amount);

        return database.insert("SARANG_SZAMITAS", null, values);
    }

    public static void recreateTable(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + "SARANG_SZAMITAS");
        database.execSQL("CREATE TABLE SARANG_SZAMITAS ( ID INTEGER PRIMARY KEY AUTOINCREMENT, fafaj TEXT, valasztek TEXT, szorzo REAL )");
    }
}
