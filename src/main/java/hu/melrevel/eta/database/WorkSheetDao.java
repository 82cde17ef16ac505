/*
 * Stores Receipt objects as rows of the MUVLAP table and reads them back, either by ID or by
 * storage place and unit type with an optional species and choice filter. Each Receipt field goes
 * to a fixed column, for example createdAt to keszlethelyId and comment to keszletfafaj. Both
 * readers project the same eleven columns in one order, so cursor indexes line up with the Receipt
 * constructor. createTable must run before use and clears the table when run again.
 */
package hu.melrevel.eta.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hu.melrevel.eta.model.Receipt;

import java.util.ArrayList;
import java.util.List;

public class WorkSheetDao
{
    /**
     * Returns the AUTOINCREMENT ID of the new row, or -1 if SQLiteDatabase.insert fails; the ID is
     * not written back into receipt.
     */
    public static long insert( SQLiteDatabase db, Receipt receipt )
    {
        ContentValues cv = new ContentValues();

        cv.put( "szarmazas", receipt.code );
        cv.put( "hmod", receipt.name );
        cv.put( "fafaj", receipt.unit );
        cv.put( "mennyiseg", receipt.price );
        cv.put( "valasztek", receipt.description );
        cv.put( "szarmazasId", receipt.parentId );
        cv.put( "muvlapszam", receipt.status );
        cv.put( "keszlethelyId", receipt.createdAt );
        cv.put( "keszletfafaj", receipt.comment );
        cv.put( "egysegrakattipuskod", receipt.extra );

        return db.insert( "MUVLAP", null, cv );
    }

    public static Receipt findById( SQLiteDatabase db, Long id )
    {
        // Only one row can match because ID is the primary key; returns null when none does.
        Cursor c = db.query(
                "MUVLAP",
                new String[]{ "ID", "szarmazas", "hmod", "fafaj", "mennyiseg", "valasztek", "szarmazasId", "muvlapszam", "keszlethelyId", "keszletfafaj", "egysegrakattipuskod" },
                "ID = ?", new String[]{ Long.toString( id ) },
                null, null, null );

        Receipt workSheetItem = null;
        if( c.moveToNext() )
        {
            workSheetItem = new Receipt(
                    c.getLong( 0 ),
                    c.getString( 1 ),
                    c.getString( 2 ),
                    c.getString( 3 ),
                    c.getDouble( 4 ),
                    c.getString( 5 ),
                    c.getLong( 6 ),
                    c.getString( 7 ),
                    c.getLong( 8 ),
                    c.getString( 9 ),
                    c.getString( 10 )

            );
        }
        c.close();

        return workSheetItem;
    }


    public static List<Receipt> findByPlaceAndType( SQLiteDatabase db, Long id, String species, String choice, String unit )
    {
        String whereClause = "keszlethelyId = ? AND egysegrakattipuskod = ?";
        String[] whereArgs = new String[]{ Long.toString( id ), unit };

        // species and choice narrow the search only when both are non-null; if only one is given,
        // it is ignored. With id 7 and species null, every row of place 7 with the given unit type
        // is returned, whatever its keszletfafaj and valasztek.
        if( species != null && choice != null )
        {
            whereClause = "keszlethelyId = ? AND egysegrakattipuskod = ? AND keszletfafaj = ? AND valasztek = ?";
            whereArgs = new String[]{ Long.toString( id ), unit, species, choice };
        }

        List<Receipt> worksheetItems = new ArrayList<Receipt>();
        Cursor c = db.query(
                "MUVLAP",
                new String[]{ "ID", "szarmazas", "hmod", "fafaj", "mennyiseg", "valasztek", "szarmazasId", "muvlapszam", "keszlethelyId", "keszletfafaj", "egysegrakattipuskod" },
                whereClause, whereArgs,
                null, null, null );

        // Rows come back in SQLite's own order, since no sort is requested.
        while( c.moveToNext() )
        {
            Receipt workSheetItem = new Receipt(
                c.getLong( 0 ),
                c.getString( 1 ),
                c.getString( 2 ),
                c.getString( 3 ),
                c.getDouble( 4 ),
                c.getString( 5 ),
                c.getLong( 6 ),
                c.getString( 7 ),
                c.getLong( 8 ),
                c.getString( 9 ),
                c.getString( 10 )

            );
            worksheetItems.add( workSheetItem );
        }
        c.close();

        return worksheetItems;
    }

    public static void createTable( SQLiteDatabase db )
    {
        // Dropping first clears all stored worksheets.
        db.execSQL( "DROP TABLE IF EXISTS MUVLAP" );
        db.execSQL(
            "CREATE TABLE MUVLAP ( ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "szarmazas TEXT, hmod TEXT, fafaj TEXT, keszletfafaj TEXT, " +
            "valasztek TEXT, mennyiseg REAL, szarmazasId INTEGER, muvlapszam TEXT, " +
            "egysegrakattipuskod TEXT, keszlethelyId INTEGER)"
        );
    }
}
