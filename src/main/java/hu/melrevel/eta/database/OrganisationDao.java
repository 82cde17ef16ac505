/*
 * Stores and reads organisation rows in the ORGANISATION table of a caller-supplied SQLite
 * database, mapping each row to an Organisation built from kod, nev and szint. createTable must
 * run before the other methods, and running it again drops the table with all its rows. Every
 * reader projects the columns in the order kod, nev, szint, so cursor indexes 0, 1 and 2 line up
 * with the Organisation constructor arguments whatever the table's own column order is.
 */
package hu.melrevel.eta.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hu.melrevel.eta.model.Organisation;

import java.util.ArrayList;
import java.util.List;

public class OrganisationDao
{
    public static Organisation findByCode( SQLiteDatabase db, String code )
    {
        Cursor c;

        // Stays null when no row has the given code; with duplicate codes only the first row
        // SQLite returns is used.
        Organisation organisation = null;
        c = db.query("ORGANISATION",
                new String[]{ "kod", "nev", "szint" },
                "kod = ?", new String[]{ code },
                null,null, null );

        if( c.moveToNext() )
        {
            organisation = new Organisation( c.getString( 0 ), c.getString( 1 ), c.getInt( 2 ));
        }
        c.close();

        return organisation;
    }


    /**
     * Returns the new row id from SQLiteDatabase.insert, or -1 if the insert fails; the ID column
     * is filled by AUTOINCREMENT.
     */
    public static Long insert( SQLiteDatabase db, Organisation org )
    {
        ContentValues cv = new ContentValues();

        cv.put( "kod", org.code );
        cv.put( "nev", org.name );
        cv.put( "szint", org.level );

        return db.insert( "ORGANISATION", null, cv );
    }


    public static void createTable( SQLiteDatabase db )
    {
        // Dropping first means this rebuilds an empty table, so any stored organisations are lost.
        db.execSQL( "DROP TABLE IF EXISTS ORGANISATION" );
        db.execSQL(
                "CREATE TABLE ORGANISATION ( ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "kod TEXT, szint INTEGER, nev TEXT )"
        );
    }


    public static List<Organisation> listAll( SQLiteDatabase db )
    {
        List<Organisation> organisations = new ArrayList<Organisation>();
        Cursor c = db.query("ORGANISATION",
                new String[]{ "kod", "nev", "szint" },
                null, null, null,
                null, null
        );

        while (c.moveToNext() )
        {
            Organisation organisation = new Organisation( c.getString( 0 ), c.getString( 1 ), c.getInt( 2 ) );

            organisations.add( organisation );
        }
        c.close();

        return organisations;
    }

    public static Organisation findFirst( SQLiteDatabase db )
    {
        Cursor c;

        Organisation organisation = null;
        // The last argument limits the result to one row; no order is given, so the row is
        // whichever SQLite yields first, and an empty table gives null.
        c = db.query("ORGANISATION",
                new String[]{ "kod", "nev", "szint" },
                null, null, null,null, null, "1" );

        if( c.moveToNext() )
        {
            organisation = new Organisation( c.getString( 0 ), c.getString( 1 ), c.getInt( 2 ));
        }
        c.close();

        return organisation;
    }
}
