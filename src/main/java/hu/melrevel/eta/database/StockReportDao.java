/*
 * Loads the stock movements of one warehouse as rows of five strings for display: print date,
 * type, document number, then the quantity in either an incoming or an outgoing column.
 */
package hu.melrevel.eta.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedList;
import java.util.List;

public class StockReportDao {

    public static List<List<String>> loadStockMovements(SQLiteDatabase sqLiteDatabase, Long warehouseId) {
        List<List<String>> stockMovements = new LinkedList<>();

        // COALESCE uses the sum of the item quantities when the movement has items and falls back
        // to the header quantity otherwise.
        String query = "SELECT KM.nyomtatasdatum, KM.tipus, KM.bizonylatszam, COALESCE(SUM(KMT.mennyiseg), KM.mennyiseg) ";

        query += " FROM KESZLMOZGAS KM LEFT JOIN KESZLMOZGASTETEL KMT ON KMT.keszlmozgasid = KM.id ";
        query += " JOIN BEFOGLALOEGYS BEFEGYS ON BEFEGYS.id = KM.befoglaloEgysId ";
        query += " WHERE BEFEGYS.keszlethelyid = " + warehouseId + " ";
        query += " GROUP BY KM.id";

        Cursor cursor = sqLiteDatabase.rawQuery(query, null);
        while (cursor.moveToNext()) {
            List<String> stockMovementFields = new LinkedList<>();

            stockMovementFields.add(cursor.getString(0));
            stockMovementFields.add(cursor.getString(1));
            stockMovementFields.add(cursor.getString(2));
            // The sign picks the column: 12.5 fills the fourth field and leaves the fifth empty,
            // -3 does the reverse, and 0 counts as incoming.
            stockMovementFields.add(cursor.getDouble(3) >= 0 ? cursor.getString(3) : "");
            stockMovementFields.add(cursor.getDouble(3) < 0 ? cursor.getString(3) : "");

            stockMovements.add(stockMovementFields);
        }

        cursor.close();

        return stockMovements;
    }

}
