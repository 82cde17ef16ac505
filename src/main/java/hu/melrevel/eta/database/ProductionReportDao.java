/*
 * Builds reports over production intake movements, which are the KESZLMOZGAS rows whose tipus
 * equals ProductionOperation.TERMELESBEVETELEZES. getOriginList lists the distinct szarmazas
 * values, and getProductionReport sums the quantities per origin and species. Both run raw SQL
 * assembled from constant values and the application's preferences, and both return an empty list
 * when nothing matches.
 */
package hu.melrevel.eta.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hu.melrevel.eta.Eta;
import hu.melrevel.eta.model.Coordinate;
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.eta.util.ProductionOperation;

import java.util.LinkedList;
import java.util.List;

public class ProductionReportDao {

    public static List<String> getOriginList(SQLiteDatabase database) {
        List<String> result = new LinkedList<>();

        String query = "select distinct szarmazas from KESZLMOZGAS where tipus = '" + ProductionOperation.TERMELESBEVETELEZES + "'";

        Cursor cursor = database.rawQuery(query, null);
        while (cursor.moveToNext()) {
            result.add(cursor.getString(0));
        }

        cursor.close();

        return result;
    }

    public static List<Coordinate> getProductionReport(SQLiteDatabase database) {
        List<Coordinate> result = new LinkedList<>();

        String query = "";
        query += "select ";
        query += "KESZLMOZGAS.szarmazas, ";
        query += "case ";
        // SARANG, APRITEK and EGYEDI units take the species from the movement header and CSOPORTOS
        // units take it from each item row; any other unit type gives a null species.
        query += "when BEFOGLALOEGYS.tipus in ('" + ProcessingMode.SARANG + "', '" + ProcessingMode.APRITEK + "', '" + ProcessingMode.EGYEDI + "') then KESZLMOZGAS.fafajkod ";
        query += "when BEFOGLALOEGYS.tipus = '" + ProcessingMode.CSOPORTOS + "' then KESZLMOZGASTETEL.fafajkod ";
        query += "end fafaj, ";
        query += "case ";
        // Quantities are rounded before they are summed, with a digit count read from preferences
        // for each unit type (default 2 for SARANG and APRITEK, 3 for CSOPORTOS and EGYEDI); for
        // example, 1.234 and 1.236 rounded to 2 digits give 1.23 + 1.24 = 2.47.
        query += "when BEFOGLALOEGYS.tipus = '" + ProcessingMode.SARANG + "' then sum(round(KESZLMOZGAS.mennyiseg," + Eta.getInstance().preferences.getInt("SARANG_P", 2) + ")) ";
        query += "when BEFOGLALOEGYS.tipus = '" + ProcessingMode.APRITEK + "' then sum(round(KESZLMOZGAS.mennyiseg," + Eta.getInstance().preferences.getInt("APRITEK_P", 2) + ")) ";
        query += "when BEFOGLALOEGYS.tipus = '" + ProcessingMode.CSOPORTOS + "' then sum(round(KESZLMOZGASTETEL.mennyiseg," + Eta.getInstance().preferences.getInt("CSOPORTOS_P", 3) + ")) ";
        query += "when BEFOGLALOEGYS.tipus = '" + ProcessingMode.EGYEDI + "' then sum(round(KESZLMOZGASTETEL.mennyiseg," + Eta.getInstance().preferences.getInt("EGYEDI_P", 3) + ")) ";
        query += "end fafaj ";
        query += "from KESZLMOZGAS ";
        query += "join BEFOGLALOEGYS on BEFOGLALOEGYS.id = KESZLMOZGAS.befoglaloEgysId ";
        // The left join keeps movements that have no item rows; for those movements the item
        // columns are null.
        query += "left join KESZLMOZGASTETEL on KESZLMOZGAS.id = KESZLMOZGASTETEL.keszlmozgasid ";
        query += "where KESZLMOZGAS.tipus = '" + ProductionOperation.TERMELESBEVETELEZES + "' ";
        // Groups by the first two output columns, origin and species, so each Coordinate holds one
        // origin, one species and its total.
        query += "group by 1,2";

        Cursor cursor = database.rawQuery(query, null);
        while (cursor.moveToNext()) {
            result.add(new Coordinate(cursor.getString(0), cursor.getString(1), cursor.getDouble(2)));
        }

        cursor.close();

        return result;
    }
}
