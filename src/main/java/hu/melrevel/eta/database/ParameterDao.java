/*
 * Keeps kod/nev pairs in the PARAMETER table and returns, for one ChoiceType, the nev values
 * stored under it, sorted by nev. createTable must run first and wipes the table when run again.
 */
package hu.melrevel.eta.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hu.melrevel.eta.model.NamedText;
import hu.melrevel.eta.util.ChoiceType;

import java.util.LinkedList;
import java.util.List;

public class ParameterDao
{
    public static Long insert( SQLiteDatabase db, NamedText namedText )
    {
        ContentValues cv = new ContentValues();

        cv.put( "kod", namedText.code );
        cv.put( "nev", namedText.text );

        return db.insert( "PARAMETER", null, cv );
    }

    public static List<String> listNamesByCode( SQLiteDatabase db, ChoiceType code )
    {
        Cursor c;

        // The filter compares kod with code.toString(), so stored codes must match that string
        // exactly; duplicate names are all returned.
        c = db.query( "PARAMETER", new String[]{ "nev" }, "kod = ?", new String[]{ code.toString() }, null, null, "nev" );

        List<String> choicesList = new LinkedList<String>();
        while( c.moveToNext() )
        {
            choicesList.add( c.getString( 0 ) );
        }
        c.close();

        return choicesList;
    }

    public static void createTable( SQLiteDatabase db )
    {
        db.execSQL( "DROP TABLE IF EXISTS PARAMETER" );
        db.execSQL(
                "CREATE TABLE PARAMETER ( ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "kod TEXT, nev TEXT )"
        );
    }
}
