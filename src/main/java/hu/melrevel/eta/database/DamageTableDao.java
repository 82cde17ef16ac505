/*
 * Reads and rebuilds the SUDAR table, which holds one row per species code with three REAL values
 * in the columns sd1230, sd3050 and sd50. findDamageValue picks one column from a diameter and
 * returns its value, and findDamageRow returns all three. insertDamageRow adds a row, and
 * recreateTable drops the table and creates it empty, so on a fresh database it must run before
 * any insert. Each method works on the open database its caller passes in.
 */
package hu.melrevel.eta.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hu.melrevel.eta.model.Size;

public class DamageTableDao {
    public static Double findDamageValue(SQLiteDatabase sqLiteDatabase, String speciesCode, Integer diameter) {
        // < 0      => null
        // 0 -  12  => sd1230
        // 12 - 30  => sd1230
        // 30 - 50  => sd3050
        // 50 < 	=> sd50
        final String selColumn;
        // Bands are tested from the top down, so each boundary falls into the lower band: 50 gives
        // sd3050, 30 gives sd1230, 0 gives sd1230, and only a negative diameter gives no column.
        if (diameter > 50) {
            selColumn = "sd50";
        } else if (diameter > 30) {
            selColumn = "sd3050";
        } else if (diameter >= 0) {
            selColumn = "sd1230";
        } else {
            selColumn = null;
        }

        // Stays null when the diameter is negative or no row has this species code; when several
        // rows match, only the first one the cursor yields is read.
        Double result = null;
        if (selColumn != null) {
            Cursor cursor = sqLiteDatabase.query("SUDAR", new String[]{selColumn}, "fafaj = ?", new String[]{speciesCode}, null, null, null);
            if (cursor.moveToNext()) {
                result = cursor.getDouble(0);
            }

            cursor.close();
        }

        return result;
    }

    /**
     * Stores the Size fields label, minValue, maxValue and step into fafaj, sd1230, sd3050 and
     * sd50; the result is insert's row id, which is -1 when the insert fails.
     */
    public static Long insertDamageRow(SQLiteDatabase database, Size dto) {
        ContentValues values = new ContentValues();
        values.put("fafaj", dto.label);
        values.put("sd1230", dto.minValue);
        values.put("sd3050", dto.maxValue);
        values.put("sd50", dto.step);

        return database.insert("SUDAR", null, values);
    }

    public static void recreateTable(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + "SUDAR");
        database.execSQL("CREATE TABLE SUDAR ( ID INTEGER PRIMARY KEY AUTOINCREMENT, fafaj TEXT, sd1230 REAL, sd3050 REAL, sd50 REAL )");

    }

    /**
     * Betölti egy adott fafajhoz tartozó sor 3 értékét
     *
     * @return Ha nem volt a fafajhoz tartozó sor, az értéke null, különben 0-2 indexekkel tartalmazza az értékeket sd50, sd1230, sd3050 sorrendben.
     */
    public static double[] findDamageRow(SQLiteDatabase database, String speciesCode) {
        double[] values = null;

        Cursor cursor = database.query("SUDAR", new String[]{"sd50", "sd1230", "sd3050"}, "fafaj = ?",
                new String[]{speciesCode}, null, null, null);

        if (cursor.moveToNext()) {
            values = new double[3];
            values[0] = cursor.getDouble(0);
            values[1] = cursor.getDouble(1);
            values[2] = cursor.getDouble(2);
        }

        cursor.close();

        return values;
    }
}
