package hu.melrevel.module.map.database;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import hu.melrevel.module.map.LayerOrigin;
import hu.melrevel.module.map.seed.DefaultLayers;

/**
 * Tables of the map module. EtaDatabaseHelper.onCreate already creates them with the same
 * columns, so each CREATE is IF NOT EXISTS.
 */
public class MapTables {

    /**
     * Runs inside onCreate on its handle. The default layers are inserted only while mobilLayer
     * holds none of them.
     */
    public static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS POLYGON ( ID INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT, DATE TEXT, CLOSED INTEGER, STATE INTEGER )");
        db.execSQL("CREATE TABLE IF NOT EXISTS POINT ( ID INTEGER PRIMARY KEY AUTOINCREMENT, POL_ID INTEGER, LATITUDE REAL, LONGITUDE REAL )");
        db.execSQL("CREATE TABLE IF NOT EXISTS mobilLayer ( ID INTEGER PRIMARY KEY AUTOINCREMENT, TITLE TEXT, TIPUS TEXT, FILENEV TEXT, MAPSFORGESTILUS TEXT, KORVONALSZIN TEXT, KITOLTES TEXT, ORIGIN TEXT, ENABLED INTEGER, SEQUENCE INTEGER, ATLATSZOSAG INTEGER )");
        if (DatabaseUtils.queryNumEntries(db, "mobilLayer", "ORIGIN = ?", new String[]{LayerOrigin.DEFAULT.toString()}) == 0) {
            DefaultLayers.insertDefaultLayers(db);
        }
    }

}
