/*
 * Maintains KESZLMOZGASTETEL, the lines of stock movements keyed by keszlmozgasid, and computes
 * stock summaries by joining them with KESZLMOZGAS. Writers merge lines that share movement,
 * diameter and, in some paths, species by adding their db counts into one row, and step a count up
 * or down by one, deleting the row when the step takes it past zero unless a load or unload flag
 * is set. The summary queries sum db per group for one containing unit, counting only movements
 * whose state is non-zero, with two ids that can force a movement in or out; the hasNoneBelow
 * checks use this to see whether any group would go negative. Merge methods change the StockItem
 * passed in, setting its id and count to what was written.
 */
package hu.melrevel.eta.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hu.melrevel.eta.Eta;
import hu.melrevel.eta.model.ItemRecord;
import hu.melrevel.eta.model.StockItem;

import java.util.LinkedList;
import java.util.List;

public class StockMovementItemDao
{

    /* QUERIES */

    public static StockItem findItem( SQLiteDatabase db, Long id )
    {
        // Returns null when no row has this id. Columns are read in projection order, the same
        // order findByMovementAndSpecies and listByMovement use for the StockItem constructor.
        Cursor c = db.query( "KESZLMOZGASTETEL",
                new String[]{"id", "keszlmozgasid", "hosszusag", "atmero", "db", "mennyiseg", "egyenleg",
                        "keszlmozgastetelid", "fafajkod", "belsoAzonosito", "kulsoAzonosito"},
                "id = ?",
                new String[]{Long.toString( id )},
                null, null, null
        );

        StockItem item = null;

        if( c.moveToNext() )
        {
            item = new StockItem( c.getLong( 0 ), c.getLong( 1 ), c.getInt( 2 ), c.getInt( 3 ), c.getInt( 4 ),
                    c.getDouble( 5 ), c.getDouble( 6 ), c.getLong( 7 ), c.getString( 8 ), c.getString( 9 ), c.getString( 10 ) );
        }
        c.close();

        return item;
    }


    /**
     * True when no summary group has a negative net db. movementId counts as active even if its
     * stored state is zero and linkedMovementId as inactive even if its state is non-zero, so a
     * pending change can be tested: a group with +5 from active movements and -7 from movementId
     * sums to -2 and makes this return false.
     */
    public static boolean hasNoneBelow( SQLiteDatabase db, Long unitId, Long movementId, Long linkedMovementId )
    {
        List<ItemRecord> summary = querySummaries( db, unitId, movementId, linkedMovementId, "<" );

        return summary.size() == 0;
    }

    /**
     * Same check on the finer grouping of queryDetailedSummaries, which also splits by internal
     * id, line length and absolute quantity, so a shortfall in one such group is caught even when
     * the coarser group sums to zero or more.
     */
    public static boolean hasNoneBelowDetailed( SQLiteDatabase db, Long unitId, Long movementId, Long linkedMovementId )
    {
        List<ItemRecord> summary = queryDetailedSummaries( db, unitId, movementId, linkedMovementId, "<" );

        return summary.size() == 0;
    }

    public static List<ItemRecord> listSummaries( SQLiteDatabase db, Long unitId )
    {
        // Passing -1 for both ids leaves the stored state as the only filter unless a movement
        // really has id -1; != keeps every group whose net count is non-zero, positive or
        // negative.
        return querySummaries( db, unitId, -1L, -1L, "!=" );
    }

    public static List<ItemRecord> listDetailedSummaries( SQLiteDatabase db, Long unitId )
    {
        return queryDetailedSummaries( db, unitId, -1L, -1L, "!=" );
    }

    public static List<String> listSpecies( SQLiteDatabase db, Long stockMovementId )
    {
        Cursor c;

        // Grouping by fafajkod already returns each code once; the contains check keeps the result
        // distinct in insertion order. No order is requested, so the order is whatever SQLite
        // yields.
        c = db.query( "KESZLMOZGASTETEL",
                new String[]{ "fafajkod" },
                "keszlmozgasid = ?",
                new String[]{ stockMovementId.toString() },
                "fafajkod", null, null
        );

        List<String> result = new LinkedList<String>();
        while( c.moveToNext() )
        {
            String species = c.getString( 0 );
            if( !result.contains( species ) )
            {
                result.add( species );
            }
        }
        c.close();

        return result;
    }

    public static List<StockItem> findByMovementAndSpecies( SQLiteDatabase db, Long id, String species )
    {
        Cursor c;

        // Lines of one movement with one species code, sorted by ascending diameter.
        c = db.query(
                "KESZLMOZGASTETEL",
                new String[]{ "id", "keszlmozgasid", "hosszusag", "atmero", "db", "mennyiseg", "egyenleg",
                        "keszlmozgastetelid", "fafajkod", "belsoAzonosito", "kulsoAzonosito" },
                "keszlmozgasid = ? AND fafajkod = ? ", new String[]{ Long.toString( id ), species },
                null, null, "atmero" );

        List<StockItem> itemList = new LinkedList<StockItem>();
        while( c.moveToNext() )
        {
            StockItem item = new StockItem( c.getLong( 0 ), c.getLong( 1 ), c.getInt( 2 ), c.getInt( 3 ), c.getInt( 4 ),
                    c.getDouble( 5 ), c.getDouble( 6 ), c.getLong( 7 ), c.getString( 8 ), c.getString( 9 ), c.getString( 10 ) );
            itemList.add( item );
        }
        c.close();

        return itemList;
    }


    // Groups whose summed count satisfies "comp 0"; the first given movement counts as active, the second as inactive
    private static List<ItemRecord> querySummaries( SQLiteDatabase db, Long unitId, Long incrementValidId, Long decrementValidId, String comp )
    {
        // Decimal places each line's mennyiseg is rounded to before summing, read from the shared
        // preferences with 3 as default; at p = 3, lines of 0.12345 and 0.2 sum to 0.323.
        int p = Eta.getInstance().preferences.getInt( "CSOPORTOS_P", 3 );

        List<ItemRecord> summary = new LinkedList<ItemRecord>();
        Cursor c;

        // The case expression forces the first id in and the second out, and otherwise keeps
        // movements with non-zero state. comp is pasted into the having clause, and the only
        // callers pass < or !=.
        String sql = "select KESZLMOZGASTETEL.fafajkod, KESZLMOZGAS.valasztek, "
                + "sum(round(KESZLMOZGASTETEL.mennyiseg," + p + ")), "
                + "KESZLMOZGAS.hosszusag, KESZLMOZGASTETEL.atmero, sum(KESZLMOZGASTETEL.db ), KESZLMOZGAS.atmeroTipus, "
                + "KESZLMOZGAS.befoglaloEgysId "
                + "from KESZLMOZGASTETEL join KESZLMOZGAS "
                + "on KESZLMOZGASTETEL.keszlmozgasid = KESZLMOZGAS.id "
                + "where KESZLMOZGAS.befoglaloEgysId = ? and "
                + "case when KESZLMOZGAS.id = ? then 1 when KESZLMOZGAS.id = ? then 0 else KESZLMOZGAS.state end != 0  "
                + "group by KESZLMOZGAS.befoglaloEgysId, KESZLMOZGAS.valasztek, "
                + "KESZLMOZGASTETEL.atmero, KESZLMOZGASTETEL.fafajkod, KESZLMOZGAS.hosszusag, KESZLMOZGAS.atmeroTipus "
                + "having sum(KESZLMOZGASTETEL.db) " + comp + " 0";

        // The three placeholders bind in order: unit, movement forced in, movement forced out.
        c = db.rawQuery( sql, new String[]{ unitId.toString(), incrementValidId.toString(), decrementValidId.toString() } );

        while( c.moveToNext() )
        {
            // The unitId parameter is used rather than column 7; the where clause makes
            // them equal.
            ItemRecord item = new ItemRecord( null, unitId, null, null, c.getString( 0 ), c.getString( 1 ),
                    c.getDouble( 2 ), c.getInt( 3 ), c.getInt( 4 ), c.getInt( 5 ),
                    -1, null, null, c.getString( 6 ) );

            summary.add( item );
        }
        c.close();

        return summary;
    }

    /**
     * Unlike querySummaries, takes fafajkod from the movement rather than the line, does no
     * rounding, and groups also by belsoAzonosito, line length and abs(mennyiseg). Because
     * abs(mennyiseg) is a group key, column 2 is that single per-line value, not a sum: lines of
     * 0.5 and -0.5 with db 2 and -1 form one group with quantity 0.5 and db 1.
     */
    private static List<ItemRecord> queryDetailedSummaries( SQLiteDatabase db, Long unitId, Long incrementValidId, Long decrementValidId, String comp )
    {

        List<ItemRecord> summary = new LinkedList<ItemRecord>();
        Cursor c;

        String sql = "select KESZLMOZGAS.fafajkod, KESZLMOZGAS.valasztek, "
                + "abs(KESZLMOZGASTETEL.mennyiseg), KESZLMOZGASTETEL.hosszusag, KESZLMOZGASTETEL.atmero, "
                + "sum( KESZLMOZGASTETEL.db ), KESZLMOZGAS.atmeroTipus, KESZLMOZGASTETEL.belsoAzonosito, "
                + "KESZLMOZGAS.befoglaloEgysId "
                + "from KESZLMOZGASTETEL join KESZLMOZGAS "
                + "on KESZLMOZGASTETEL.keszlmozgasid = KESZLMOZGAS.id "
                + "where KESZLMOZGAS.befoglaloEgysId = ? and "
                + "case when KESZLMOZGAS.id = ? then 1 when KESZLMOZGAS.id = ? then 0 else KESZLMOZGAS.state end != 0  "
                + "group by KESZLMOZGAS.befoglaloEgysId, KESZLMOZGAS.valasztek, "
                + "KESZLMOZGASTETEL.atmero, KESZLMOZGAS.fafajkod, KESZLMOZGASTETEL.belsoAzonosito, "
                + "KESZLMOZGASTETEL.hosszusag, KESZLMOZGAS.atmeroTipus, abs(KESZLMOZGASTETEL.mennyiseg) "
                + "having sum( KESZLMOZGASTETEL.db ) " + comp + " 0";

        c = db.rawQuery( sql, new String[]{ unitId.toString(), incrementValidId.toString(), decrementValidId.toString() } );

        while( c.moveToNext() )
        {
            // Same argument layout as querySummaries plus belsoAzonosito as the last argument;
            // hosszusag here comes from the line, not the movement.
            ItemRecord item = new ItemRecord( null, unitId, null, null, c.getString( 0 ), c.getString( 1 ),
                    c.getDouble( 2 ), c.getInt( 3 ), c.getInt( 4 ), c.getInt( 5 ),
                    -1, null, null, c.getString( 6 ), c.getString( 7 ) );

            summary.add( item );
        }
        c.close();

        return summary;
    }


    /* INSERT */

    public static void createTable( SQLiteDatabase db )
    {
        // Drops the table first, so calling it clears all stored lines.
        db.execSQL( "DROP TABLE IF EXISTS KESZLMOZGASTETEL" );
        db.execSQL(
                "CREATE TABLE KESZLMOZGASTETEL ( id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "keszlmozgasid INTEGER, hosszusag INTEGER, atmero INTEGER, " +
                        "db INTEGER, mennyiseg REAL, egyenleg REAL, fafajkod TEXT, " +
                        "belsoAzonosito TEXT, kulsoAzonosito TEXT, " +
                        "keszlmozgastetelid INTEGER)"
        );
    }


    /**
     * Writes every field except id, which AUTOINCREMENT assigns; the new row id returned by
     * db.insert is discarded and item.id is left unchanged.
     */
    public static void insert( SQLiteDatabase db, StockItem item )
    {
        ContentValues cv = new ContentValues();

        cv.put( "keszlmozgasid", item.stockMovementId );
        cv.put( "hosszusag", item.length );
        cv.put( "atmero", item.diameter );
        cv.put( "db", item.count );
        cv.put( "mennyiseg", item.quantity );
        cv.put( "egyenleg", item.balance );
        cv.put( "keszlmozgastetelid", item.movementItemId );
        cv.put( "fafajkod", item.speciesCode );
        cv.put( "belsoAzonosito", item.internalId );
        cv.put( "kulsoAzonosito", item.externalId );

        db.insert( "KESZLMOZGASTETEL", null, cv );
    }

    /**
     * Matches on movement and diameter only, regardless of species: if a row exists, its count is
     * added to item.count and that row is overwritten with all of item's fields, species included.
     * Stored db 3 and item count 2 leave one row with db 5. Only the first matching row is merged,
     * and item.id and item.count are changed on the caller's object.
     */
    public static void insertOrMergeByDiameter( SQLiteDatabase db, StockItem item )
    {
        Cursor c;

        String wherePart = "keszlmozgasid = ? AND atmero = ? ";
        String[] values = new String[]{ Long.toString( item.stockMovementId ), Integer.toString( item.diameter ) };
        c = db.query( "KESZLMOZGASTETEL",
                new String[]{ "id", "db" },
                wherePart, values,
                null, null, null );

        if( c.moveToNext() )
        {
            item.id = c.getLong( 0 );
            item.count += c.getInt( 1 );
            update( db, item );
        }
        else
        {
            insert( db, item );
        }
        c.close();
    }

    /**
     * Like insertOrMergeByDiameter, but the match also requires fafajkod to equal the species
     * argument; the row written still takes its species from item.speciesCode.
     */
    public static void insertOrMergeBySpecies( SQLiteDatabase db, StockItem item, String species )
    {
        Cursor c;

        String wherePart = "keszlmozgasid = ? AND atmero = ? AND fafajkod = ? ";
        String[] values = new String[]{ Long.toString( item.stockMovementId ), Integer.toString( item.diameter ), species };
        c = db.query( "KESZLMOZGASTETEL",
                new String[]{ "id", "db" },
                wherePart, values,
                null, null, null );

        if( c.moveToNext() )
        {
            item.id = c.getLong( 0 );
            item.count += c.getInt( 1 );
            update( db, item );
        }
        else
        {
            insert( db, item );
        }
        c.close();
    }


    /**
     * The id must name an existing row, since findItem returns null otherwise and its count is
     * read at once. Without isLoad, a count that rises above zero deletes the row: -1 becomes 0
     * and is stored, while 0 becomes 1 and the row is removed.
     */
    public static void incrementDb( SQLiteDatabase db, Long id, boolean isLoad )
    {
        StockItem item = StockMovementItemDao.findItem( db, id );

        Integer original = item.count;
        item.count = item.count + 1;

        if( item.count <= 0 || isLoad )
        {
            StockMovementItemDao.update( db, item );
        }
        else
        {
            StockMovementItemDao.deleteById( db, id );
        }
    }

    /**
     * Mirror of incrementDb: without isUnLoad, a count that falls below zero deletes the row, so 1
     * becomes 0 and is stored while 0 becomes -1 and is removed.
     */
    public static void decrementDb( SQLiteDatabase db, Long id, boolean isUnLoad )
    {
        StockItem item = StockMovementItemDao.findItem( db, id );

        Integer original = item.count;
        item.count = item.count - 1;

        if( item.count >= 0 || isUnLoad )
        {
            StockMovementItemDao.update( db, item );
        }
        else
        {
            StockMovementItemDao.deleteById( db, id );
        }
    }


    /**
     * If another row of the same movement has the same diameter and species, item's own row is
     * deleted and item takes over that row's id with the counts added, so two lines collapse into
     * one. The delete has to use item.id before it is reassigned. Otherwise item's row is simply
     * updated.
     */
    public static void updateOrMerge( SQLiteDatabase db, StockItem item )
    {
        Cursor c;

        String wherePart = "keszlmozgasid = ? AND atmero = ? AND fafajkod = ? AND id != ?";
        String[] values = new String[]{ Long.toString( item.stockMovementId ), Integer.toString( item.diameter ),
                item.speciesCode, Long.toString( item.id ) };
        c = db.query( "KESZLMOZGASTETEL",
                new String[]{ "id", "db" },
                wherePart, values,
                null, null, null );

        if( c.moveToNext() )
        {
            deleteById( db, item.id );
            item.id = c.getLong( 0 );
            item.count += c.getInt( 1 );
            update( db, item );
        }
        else
        {
            update( db, item );
        }

        c.close();
    }

    /**
     * Overwrites the row whose id is item.id with every field of item; if no row has that id,
     * nothing is written.
     */
    public static void update( SQLiteDatabase db, StockItem item )
    {
        ContentValues cv = new ContentValues();

        cv.put( "id", item.id );
        cv.put( "keszlmozgasid", item.stockMovementId );
        cv.put( "hosszusag", item.length );
        cv.put( "atmero", item.diameter );
        cv.put( "db", item.count );
        cv.put( "mennyiseg", item.quantity );
        cv.put( "egyenleg", item.balance );
        cv.put( "keszlmozgastetelid", item.movementItemId );
        cv.put( "fafajkod", item.speciesCode );
        cv.put( "belsoAzonosito", item.internalId );
        cv.put( "kulsoAzonosito", item.externalId );

        db.update( "KESZLMOZGASTETEL", cv, "id = ?", new String[]{ Long.toString( item.id ) } );
    }

    /**
     * Sets db of every line in the movement to minus the KESZLET count with the same diameter and
     * species in the unit. A line with no matching KESZLET row gets NULL, since negating an empty
     * subquery yields NULL. The ids are inlined as quoted text, which SQLite converts when
     * comparing with the INTEGER keszlmozgasid column.
     */
    public static void updateNegatedDb( SQLiteDatabase db, Long unitId, Long movementId )
    {
        String sqlUpdate = "UPDATE KESZLMOZGASTETEL SET db = "
                + "-(SELECT KESZLET.db FROM KESZLET WHERE "
                + "KESZLET.atmero = KESZLMOZGASTETEL.atmero "
                + "AND KESZLET.fafaj = KESZLMOZGASTETEL.fafajkod "
                + "AND KESZLET.befoglaloegysid = '" + unitId + "') "
                + "WHERE keszlmozgasid = '" + movementId + "'";
        db.execSQL( sqlUpdate );
    }

    /**
     * Same negation limited to lines whose fafajkod equals species, which is bound as a parameter
     * while the ids are inlined.
     */
    public static void updateNegatedDbBySpecies( SQLiteDatabase db, Long unitId, Long movementId, String species )
    {
        String sqlUpdate = "UPDATE KESZLMOZGASTETEL SET db = "
                + "-(SELECT KESZLET.db FROM KESZLET WHERE "
                + "KESZLET.atmero = KESZLMOZGASTETEL.atmero "
                + "AND KESZLET.fafaj = KESZLMOZGASTETEL.fafajkod "
                + "AND KESZLET.befoglaloegysid = '" + unitId + "') "
                + "WHERE keszlmozgasid = '" + movementId + "' AND fafajkod = ?";
        db.execSQL( sqlUpdate, new Object[]{ species } );
    }


    /* DELETE */

    public static void deleteById( SQLiteDatabase db, Long id )
    {
        // Removes at most one line because id is the primary key; incrementDb, decrementDb,
        // updateOrMerge and deleteZeroItems delete through this.
        db.execSQL( "DELETE FROM KESZLMOZGASTETEL WHERE id = '" + id + "'" );
    }

    public static void deleteByMovement( SQLiteDatabase db, Long id )
    {
        // Removes every line of the movement at once.
        db.execSQL( "DELETE FROM KESZLMOZGASTETEL WHERE keszlmozgasid = '" + id + "'" );
    }

    public static void deleteByMovementAndSpecies( SQLiteDatabase db, Long id, String species )
    {
        db.execSQL( "DELETE FROM KESZLMOZGASTETEL WHERE keszlmozgasid = '" + id + "' AND fafajkod = ?", new Object[]{ species } );
    }

    public static void zeroDbByMovement( SQLiteDatabase db, Long id )
    {
        // Keeps the movement's lines but sets each db to 0, which deleteZeroItems then treats as
        // removable.
        db.execSQL( "UPDATE KESZLMOZGASTETEL SET db = 0 WHERE keszlmozgasid = '" + id + "'" );
    }

    public static void zeroDbByMovementAndSpecies( SQLiteDatabase db, Long id, String species )
    {
        db.execSQL( "UPDATE KESZLMOZGASTETEL SET db = 0 WHERE keszlmozgasid = '" + id + "' AND fafajkod = ?", new Object[]{ species } );
    }


    public static List<StockItem> listByMovement( SQLiteDatabase db, Long id )
    {
        // Ordered by diameter, then species, length and internal id, so lines of equal diameter
        // stay together.
        Cursor c = db.query(
                "KESZLMOZGASTETEL",
                new String[]{ "id", "keszlmozgasid", "hosszusag", "atmero", "db", "mennyiseg", "egyenleg",
                        "keszlmozgastetelid", "fafajkod", "belsoAzonosito", "kulsoAzonosito" },
                "keszlmozgasid = ?", new String[]{ Long.toString( id ) },
                null, null, "atmero, fafajkod, hosszusag, belsoAzonosito" );

        List<StockItem> itemList = new LinkedList<StockItem>();
        while( c.moveToNext() )
        {
            StockItem item = new StockItem( c.getLong( 0 ), c.getLong( 1 ), c.getInt( 2 ), c.getInt( 3 ), c.getInt( 4 ),
                    c.getDouble( 5 ), c.getDouble( 6 ), c.getLong( 7 ), c.getString( 8 ), c.getString( 9 ), c.getString( 10 ) );
            itemList.add( item );
        }
        c.close();

        return itemList;
    }


    /**
     * Loads every line of the movement and deletes those with count 0 one at a time, each with its
     * own DELETE.
     */
    public static void deleteZeroItems( SQLiteDatabase db, Long stockMovementId )
    {
        List<StockItem> stockItemList = StockMovementItemDao.listByMovement( db, stockMovementId );

        for( StockItem stockItem : stockItemList )
        {
            if( stockItem.count == 0 )
            {
                StockMovementItemDao.deleteById( db, stockItem.id );
            }
        }
    }
}
