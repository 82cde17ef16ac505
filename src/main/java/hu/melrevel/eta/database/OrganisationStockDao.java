/*
 * Reads the stock rows of one organisation unit from ORGANISATIONKESZLET, sorted by valasztek
 * descending, and turns each into an ItemRecord.
 */
package hu.melrevel.eta.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hu.melrevel.eta.model.ItemRecord;

import java.util.LinkedList;
import java.util.List;

public class OrganisationStockDao
{
    public static List<ItemRecord> listByOrganisation( SQLiteDatabase db, String stockOrgCode )
    {
        List<ItemRecord> summary = new LinkedList<ItemRecord>();
        Cursor c;

        c = db.query( "ORGANISATIONKESZLET",
                new String[]{ "szervegys", "fafaj", "valasztek", "mennyiseg", "tipus" },
                "szervegys = ? ", new String[]{ stockOrgCode },
                null, null, "valasztek DESC" );

        while( c.moveToNext() )
        {
            // The first four projected columns fill the fourth to seventh constructor arguments,
            // with mennyiseg read as a double; tipus is not passed in but stored in name
            // afterwards.
            ItemRecord item = new ItemRecord( null, null, null,
                    c.getString( 0 ), c.getString( 1 ), c.getString( 2 ), c.getDouble( 3 ),
                    null, null, null, null, null, null, null );
            item.name = c.getString( 4 );
            summary.add( item );
        }
        c.close();

        return summary;
    }
}
