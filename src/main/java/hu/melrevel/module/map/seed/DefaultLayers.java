/*
 * Seeds the mobilLayer table with two built-in rows, OpenStreetMap and ESZR WMS, each marked with
 * the DEFAULT origin.
 */
package hu.melrevel.module.map.seed;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import hu.melrevel.module.map.LayerOrigin;
import hu.melrevel.module.map.MapSourceType;

/**
 * Class that populates the default layers.
 */
public class DefaultLayers {

    /**
     * Inserts the OpenStreetMap and ESZR WMS layers.
     * @param db SQLiteDatabase
     */
    public static void insertDefaultLayers(SQLiteDatabase db) {
        // Only type, title and origin are set, and the type is stored by enum name; other columns
        // are left to the table's own definition.
        ContentValues values = new ContentValues();
        values.put("TIPUS", MapSourceType.OPENSTREETMAP.toString());
        values.put("TITLE", MapSourceType.OPENSTREETMAP.getDisplayName());
        values.put("ORIGIN", LayerOrigin.DEFAULT.toString());
        db.insert("mobilLayer", null, values);

        values = new ContentValues();
        values.put("TIPUS", MapSourceType.ESZR_WMS.toString());
        values.put("TITLE", MapSourceType.ESZR_WMS.getDisplayName());
        values.put("ORIGIN", LayerOrigin.DEFAULT.toString());
        db.insert("mobilLayer", null, values);
    }
}
