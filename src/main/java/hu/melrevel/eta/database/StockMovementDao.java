/*
 * Reads and writes rows of the KESZLMOZGAS SQLite table, turning each row into a StockMovement or,
 * for per-unit balance checks, an ItemRecord. Full-row readers project COLUMNS and read values by
 * position, while insertMovement and updateMovement map StockMovement fields onto the same columns
 * by name, so both sides must change together. Several queries treat state 0 specially, and the
 * szinkronizalt flag is listed by listUnsynced and set by markAllSynced. Balance checks group one
 * enclosing unit's rows and sum rounded mennyiseg, using decimal places from the app preferences.
 * Voucher numbers come from a counter kept in those preferences, not in the database.
 */
package hu.melrevel.eta.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hu.melrevel.eta.Eta;
import hu.melrevel.eta.model.EnclosingUnit;
import hu.melrevel.eta.model.ItemRecord;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.eta.util.ProductionOperation;
import hu.melrevel.eta.util.ViewValueUtils;
import hu.melrevel.module.common.AppUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * All members are static and the class keeps no state of its own; each method works only on the
 * SQLiteDatabase handed to it, and every method that opens a cursor closes it before returning.
 */
public class StockMovementDao {

    // Full column list of KESZLMOZGAS, in the order the StockMovement constructor expects
    private static final String[] COLUMNS = new String[]{"id", "nyomtatasdatum", "felveteldatum", "dmunkacsapat",
            "kmunkacsapat", "bizonylatszam", "vonalkod", "szarmazas", "hosszusag", "szelesseg", "magassag",
            "mennyiseg", "egyenleg", "db", "keszletmozgasid", "fafajkod", "tipus", "befoglaloEgysId", "valasztek",
            "state", "hmod", "atmero", "atmeroTipus", "elsodlegesPartner", "masodlagosPartner", "egyebPartner",
            "egyebFafajKod", "termelesModja", "szallito", "vevo", "szallitojegySzama", "szinkronizalt",
            "masodlagosValasztek", "szarmazasId", "befoglaloEgysTipus", "ujKeszlethelyNev", "felvetelezo", "jogcim"};

    /**
     * Returns the first group of the unit's rows whose rounded quantity sum meets comparator
     * against zero, or null when no group does. Rows are grouped by unit, fafajkod, valasztek,
     * szelesseg and magassag. comparator is pasted into the SQL text, so it must be an SQL
     * operator such as the "<" and "!=" the two callers pass. No ORDER BY is given, so when
     * several groups qualify SQLite decides which one comes first.
     */
    private static ItemRecord queryUnitSummary(SQLiteDatabase database, Long unitId, Long activeId, Long skipId, String comparator) {
        EnclosingUnit unit = EnclosingUnitDao.findById(database, unitId);
        int decimals = 0;
        // Decimal places come from preferences only for SARANG and APRITEK units, defaulting to 2;
        // any other mode keeps 0 and rounds to whole numbers. ProcessingMode.valueOf throws
        // IllegalArgumentException if unit.type is not the exact name of a constant.
        switch (ProcessingMode.valueOf(unit.type)) {
            case SARANG:
                decimals = Eta.getInstance().preferences.getInt("SARANG_P", 2);
                break;
            case APRITEK:
                decimals = Eta.getInstance().preferences.getInt("APRITEK_P", 2);
                break;
        }
        // The CASE makes the row with id activeId count whatever its state, drops the row with id
        // skipId, and keeps other rows only when state is not 0; when activeId equals skipId the
        // first WHEN wins and the row counts. Each mennyiseg is rounded before summing and the sum
        // is rounded again, so with 2 decimals 1.234 and -1.231 become 1.23 and -1.23, sum to 0,
        // and the group fails both "<" and "!=".
        Cursor cursor = database.rawQuery(
                "select fafajkod, valasztek, sum(round( mennyiseg," + decimals + ")), sum(hosszusag), szelesseg, magassag, befoglaloEgysId "
                        + "from KESZLMOZGAS where befoglaloEgysId= ?"
                        + " and case when id = ? then 1 when id = ? then 0 else state end != 0"
                        + " group by befoglaloEgysId,fafajkod, valasztek, szelesseg, magassag"
                        + " having round(sum(round(  mennyiseg ,"
                        + decimals + ")), " + decimals + ")" + comparator + " 0",
                new String[]{unitId.toString(), activeId.toString(), skipId.toString()});
        // Only the first result row is read. Column 2 is rounded again by roundForCategory for the
        // unit's mode, sum(hosszusag) is read as an int, and the constant -1 and the nulls fill
        // ItemRecord slots this query has no value for.
        ItemRecord item = cursor.moveToNext() ? new ItemRecord(
                null,
                unitId,
                null,
                null,
                cursor.getString(0),
                cursor.getString(1),
                ViewValueUtils.roundForCategory(cursor.getDouble(2), ProcessingMode.valueOf(unit.type)),
                cursor.getInt(3),
                null,
                null,
                -1,
                cursor.getInt(4),
                cursor.getInt(5),
                null) : null;
        cursor.close();
        return item;
    }

    /**
     * Returns the row with the given id as a full StockMovement, or null when no row has it.
     */
    public static StockMovement loadMovementById(SQLiteDatabase database, Long movementId) {
        Cursor cursor = database.query("KESZLMOZGAS", COLUMNS, "id = ?", new String[]{Long.toString(movementId)}, null, null, null);
        // Index i reads COLUMNS[i], so each getInt, getLong, getDouble or getString must suit that
        // column's type; adding a column means extending COLUMNS, this constructor call in all
        // seven full-row readers, and both insertMovement and updateMovement.
        StockMovement movement = cursor.moveToNext() ? new StockMovement(
                cursor.getLong(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getString(6),
                cursor.getString(7),
                cursor.getInt(8),
                cursor.getInt(9),
                cursor.getInt(10),
                cursor.getDouble(11),
                cursor.getDouble(12),
                cursor.getInt(13),
                cursor.getLong(14),
                cursor.getString(15),
                cursor.getString(16),
                cursor.getLong(17),
                cursor.getString(18),
                cursor.getInt(19),
                cursor.getString(20),
                cursor.getInt(21),
                cursor.getString(22),
                cursor.getString(23),
                cursor.getString(24),
                cursor.getString(25),
                cursor.getString(26),
                cursor.getString(27),
                cursor.getString(28),
                cursor.getString(29),
                cursor.getString(30),
                cursor.getInt(31),
                cursor.getString(32),
                cursor.getLong(33),
                cursor.getString(34),
                cursor.getString(35),
                cursor.getString(36),
                cursor.getString(37)) : null;
        cursor.close();
        return movement;
    }

    /**
     * Writes every column but id, which AUTOINCREMENT assigns, and returns the new row id;
     * SQLiteDatabase.insert returns -1 instead of throwing when the insert fails. The
     * field-to-column pairs here must stay identical to those in updateMovement, since both
     * writers and all readers address the same columns.
     */
    public static Long insertMovement(SQLiteDatabase database, StockMovement movement) {
        ContentValues values = new ContentValues();
        values.put("nyomtatasdatum", movement.documentNumber);
        values.put("felveteldatum", movement.partNumber);
        values.put("dmunkacsapat", movement.itemName);
        values.put("kmunkacsapat", movement.itemCode);
        values.put("bizonylatszam", movement.itemDescription);
        values.put("vonalkod", movement.location);
        values.put("szarmazas", movement.storageCode);
        values.put("hosszusag", movement.quantityFrom);
        values.put("szelesseg", movement.quantityTo);
        values.put("magassag", movement.quantityUnit);
        values.put("mennyiseg", movement.unitPrice);
        values.put("egyenleg", movement.totalPrice);
        values.put("db", movement.status);
        values.put("keszletmozgasid", movement.createdAt);
        values.put("fafajkod", movement.customerName);
        values.put("befoglaloEgysId", movement.orderId);
        values.put("tipus", movement.customerCode);
        values.put("valasztek", movement.orderCode);
        values.put("state", movement.orderLine);
        values.put("hmod", movement.project);
        values.put("atmero", movement.phase);
        values.put("atmeroTipus", movement.projectCode);
        values.put("elsodlegesPartner", movement.comment);
        values.put("masodlagosPartner", movement.remark);
        values.put("egyebPartner", movement.extraOne);
        values.put("egyebFafajKod", movement.extraTwo);
        values.put("termelesModja", movement.extraThree);
        values.put("szallito", movement.extraFour);
        values.put("vevo", movement.extraFive);
        values.put("szallitojegySzama", movement.extraSix);
        values.put("szinkronizalt", movement.priority);
        values.put("masodlagosValasztek", movement.tag);
        values.put("szarmazasId", movement.batchId);
        values.put("befoglaloEgysTipus", movement.batchCode);
        values.put("ujKeszlethelyNev", movement.batchName);
        values.put("felvetelezo", movement.batchNote);
        values.put("jogcim", movement.batchExtra);
        return database.insert("KESZLMOZGAS", null, values);
    }

    /**
     * Left-pads with zeros to five digits: 7 gives "00007", 123 gives "00123", and 12345 or more
     * is returned unchanged with nothing cut off.
     */
    public static String formatSerial(Integer serial) {
        if (serial < 10) {
            return "0000" + serial;
        } else if (serial < 100) {
            return "000" + serial;
        } else if (serial < 1000) {
            return "00" + serial;
        } else if (serial < 10000) {
            return "0" + serial;
        } else {
            return Integer.toString(serial);
        }
    }

    /**
     * Returns the rows linked to movementId through keszletmozgasid whose tipus is
     * TERMELESATDOLGOZAS and whose befoglaloEgysTipus is the given mode's name, newest id first;
     * the list is empty when none match.
     */
    public static List<StockMovement> listByMovementAndUnitType(SQLiteDatabase database, Long movementId, ProcessingMode type) {
        List<StockMovement> movements = new LinkedList<>();
        Cursor cursor = database.query("KESZLMOZGAS", COLUMNS, "keszletmozgasid = ? AND tipus = ? AND befoglaloEgysTipus = ?", new String[]{Long.toString(movementId), ProductionOperation.TERMELESATDOLGOZAS.toString(), type.toString()}, null, null, "id DESC");
        while (cursor.moveToNext()) {
            movements.add(new StockMovement(
                    cursor.getLong(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getString(5),
                    cursor.getString(6),
                    cursor.getString(7),
                    cursor.getInt(8),
                    cursor.getInt(9),
                    cursor.getInt(10),
                    cursor.getDouble(11),
                    cursor.getDouble(12),
                    cursor.getInt(13),
                    cursor.getLong(14),
                    cursor.getString(15),
                    cursor.getString(16),
                    cursor.getLong(17),
                    cursor.getString(18),
                    cursor.getInt(19),
                    cursor.getString(20),
                    cursor.getInt(21),
                    cursor.getString(22),
                    cursor.getString(23),
                    cursor.getString(24),
                    cursor.getString(25),
                    cursor.getString(26),
                    cursor.getString(27),
                    cursor.getString(28),
                    cursor.getString(29),
                    cursor.getString(30),
                    cursor.getInt(31),
                    cursor.getString(32),
                    cursor.getLong(33),
                    cursor.getString(34),
                    cursor.getString(35),
                    cursor.getString(36),
                    cursor.getString(37)));
        }
        cursor.close();
        return movements;
    }

    /**
     * Reads only eleven columns, so each returned object has just id and the ten fields set below
     * filled; every other field keeps whatever the no-argument constructor leaves. Rows match on
     * unit id and the operation's toString value, newest first.
     */
    public static List<StockMovement> listByUnitAndMovementType(SQLiteDatabase database, Long objektId, ProductionOperation type) {
        List<StockMovement> movements = new LinkedList<>();
        Cursor cursor = database.query("KESZLMOZGAS", new String[]{"id", "fafajkod", "valasztek", "mennyiseg", "hmod", "state", "felveteldatum", "bizonylatszam", "tipus", "szinkronizalt", "befoglaloEgysId"}, "befoglaloEgysId = ? AND tipus = ?", new String[]{Long.toString(objektId), type.toString()}, null, null, "id DESC");
        while (cursor.moveToNext()) {
            StockMovement movement = new StockMovement();
            movement.id = cursor.getLong(0);
            movement.customerName = cursor.getString(1);
            movement.orderCode = cursor.getString(2);
            movement.unitPrice = cursor.getDouble(3);
            movement.project = cursor.getString(4);
            movement.orderLine = cursor.getInt(5);
            movement.partNumber = cursor.getString(6);
            movement.itemDescription = cursor.getString(7);
            movement.customerCode = cursor.getString(8);
            movement.priority = cursor.getInt(9);
            movement.orderId = cursor.getLong(10);

            movements.add(movement);
        }
        cursor.close();
        return movements;
    }

    /**
     * Returns the distinct fafajkod values used by units of the given type, in the order
     * listDistinctColumnValues produces.
     */
    public static List<String> listSpeciesByUnit(SQLiteDatabase database, Long objektId, String type) {
        return listDistinctColumnValues(database, objektId, type, "fafajkod");
    }

    /**
     * column is pasted into the SQL, so only the fixed column names from the two wrappers should
     * be passed. The join keeps rows whose enclosing unit has the given tipus, then each distinct
     * value appears once, ordered by ssz and then by how many rows use it.
     */
    private static List<String> listDistinctColumnValues(SQLiteDatabase database, Long objektId, String type, String column) {
        List<String> values = new LinkedList<>();
        // ssz is 0 for rows of objektId and 1 otherwise, but it is neither grouped nor aggregated,
        // so SQLite takes it from one row of each group. Example: if species A has 3 rows, all in
        // unit objektId, and B has 10 rows in other units, A comes first with ssz 0 even though B
        // is used more. A null column value yields a null list entry.
        Cursor cursor = database.rawQuery("select KESZLMOZGAS." + column + ", count(*) as num, case when KESZLMOZGAS.befoglaloEgysId = ? then 0 else 1 end as ssz from KESZLMOZGAS " +
                "join BEFOGLALOEGYS on KESZLMOZGAS.befoglaloEgysId = BEFOGLALOEGYS.ID " +
                "where BEFOGLALOEGYS.tipus = ?  " +
                "group by KESZLMOZGAS." + column + " order by ssz, num desc", new String[]{objektId.toString(), type});
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }

    /**
     * Returns every row carrying the voucher number, sorted ascending by mennyiseg, then
     * szarmazas, fafajkod, valasztek, hosszusag and atmeroTipus.
     */
    public static List<StockMovement> listByVoucherNumber(SQLiteDatabase database, String voucherNumber) {
        List<StockMovement> movements = new LinkedList<>();
        Cursor cursor = database.query("KESZLMOZGAS", COLUMNS, "bizonylatszam = ?", new String[]{voucherNumber}, null, null, "mennyiseg, szarmazas, fafajkod, valasztek, hosszusag, atmeroTipus");
        while (cursor.moveToNext()) {
            movements.add(new StockMovement(
                    cursor.getLong(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getString(5),
                    cursor.getString(6),
                    cursor.getString(7),
                    cursor.getInt(8),
                    cursor.getInt(9),
                    cursor.getInt(10),
                    cursor.getDouble(11),
                    cursor.getDouble(12),
                    cursor.getInt(13),
                    cursor.getLong(14),
                    cursor.getString(15),
                    cursor.getString(16),
                    cursor.getLong(17),
                    cursor.getString(18),
                    cursor.getInt(19),
                    cursor.getString(20),
                    cursor.getInt(21),
                    cursor.getString(22),
                    cursor.getString(23),
                    cursor.getString(24),
                    cursor.getString(25),
                    cursor.getString(26),
                    cursor.getString(27),
                    cursor.getString(28),
                    cursor.getString(29),
                    cursor.getString(30),
                    cursor.getInt(31),
                    cursor.getString(32),
                    cursor.getLong(33),
                    cursor.getString(34),
                    cursor.getString(35),
                    cursor.getString(36),
                    cursor.getString(37)));
        }
        cursor.close();
        return movements;
    }

    /**
     * Drops the table with all its rows and creates it empty. The physical column order differs
     * from COLUMNS, which does not matter because every reader names its columns in the projection
     * rather than relying on table order.
     */
    public static void recreateTable(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS KESZLMOZGAS");
        // AUTOINCREMENT stops SQLite from reusing ids of deleted rows, so the id DESC orderings
        // used elsewhere list the newest inserts first.
        database.execSQL("CREATE TABLE KESZLMOZGAS ( "
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "nyomtatasdatum TEXT, " +
                "felveteldatum TEXT, " +
                "elsodlegesPartner TEXT, " +
                "masodlagosPartner TEXT, " +
                "egyebPartner TEXT, " +
                "egyebFafajKod TEXT, " +
                "termelesModja TEXT, " +
                "szallito TEXT, " +
                "vevo TEXT, " +
                "szallitojegySzama TEXT, " +
                "dmunkacsapat TEXT, " +
                "kmunkacsapat TEXT, " +
                "bizonylatszam TEXT, " +
                "vonalkod TEXT, " +
                "szarmazas TEXT, " +
                "hosszusag INTEGER, " +
                "atmeroTipus TEXT, " +
                "atmero INTEGER, " +
                "szelesseg INTEGER, " +
                "magassag INTEGER, " +
                "mennyiseg REAL, " +
                "egyenleg REAL, " +
                "db INTEGER, " +
                "keszletmozgasid INTEGER, " +
                "befoglaloEgysId INTEGER, " +
                "fafajkod TEXT, " +
                "tipus TEXT, " +
                "state INTEGER, " +
                "szinkronizalt INTEGER, " +
                "szarmazasId INTEGER, " +
                "hmod TEXT, " +
                "jogcim TEXT, " +
                "befoglaloEgysTipus TEXT, " +
                "masodlagosValasztek TEXT, " +
                "felvetelezo TEXT, " +
                "ujKeszlethelyNev TEXT, " +
                "valasztek TEXT)");
    }

    /**
     * Passes "<" so the summary query finds a group only when its sum is negative. Example: in one
     * group, row P holds 5.00 with state 1 and row Q holds -6.00 with state 0; with activeId set
     * to Q the group sums to -1.00 and the result is false, while with skipId set to Q only 5.00
     * remains and the result is true.
     */
    public static boolean isSummaryAbsent(SQLiteDatabase database, Long unitId, Long activeId, Long skipId) {
        // The row activeId is counted whatever its state, and the row skipId is left out. Returns
        // true when no group's rounded sum is below zero.
        ItemRecord item = queryUnitSummary(database, unitId, activeId, skipId, "<");
        return item == null;
    }

    /**
     * Returns the newest row of the unit, or null if it has none. When StockQueries reports
     * exactly one summary for the unit, the search narrows to rows whose state is not 0 and whose
     * valasztek equals that summary's label; with zero or several summaries any row of the unit
     * qualifies, whatever its state.
     */
    public static StockMovement loadLatestByUnit(SQLiteDatabase database, Long objektId) {
        String filter = "befoglaloEgysId = ?";
        String[] args = new String[]{Long.toString(objektId)};
        List<ItemRecord> summaries = StockQueries.findAllByEnclosingUnit(database, objektId);
        ItemRecord summary = null;
        if (summaries.size() == 1) {
            summary = summaries.get(0);
        }
        // The "0" is bound as text, but the INTEGER affinity of state makes SQLite compare it as
        // the number 0, as in the other state filters here.
        if (summary != null) {
            filter = filter + " AND state != ? AND valasztek = ?";
            args = new String[]{Long.toString(objektId), "0", summary.label};
        }
        // Sorting by id descending with a limit of "1" returns only the row with the highest id.
        Cursor cursor = database.query("KESZLMOZGAS", COLUMNS, filter, args, null, null, "id DESC", "1");
        StockMovement movement = cursor.moveToNext() ? new StockMovement(
                cursor.getLong(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getString(6),
                cursor.getString(7),
                cursor.getInt(8),
                cursor.getInt(9),
                cursor.getInt(10),
                cursor.getDouble(11),
                cursor.getDouble(12),
                cursor.getInt(13),
                cursor.getLong(14),
                cursor.getString(15),
                cursor.getString(16),
                cursor.getLong(17),
                cursor.getString(18),
                cursor.getInt(19),
                cursor.getString(20),
                cursor.getInt(21),
                cursor.getString(22),
                cursor.getString(23),
                cursor.getString(24),
                cursor.getString(25),
                cursor.getString(26),
                cursor.getString(27),
                cursor.getString(28),
                cursor.getString(29),
                cursor.getString(30),
                cursor.getInt(31),
                cursor.getString(32),
                cursor.getLong(33),
                cursor.getString(34),
                cursor.getString(35),
                cursor.getString(36),
                cursor.getString(37)) : null;
        cursor.close();
        return movement;
    }

    /**
     * Returns one row with the voucher number, or null. No ordering is given, so when several rows
     * share the number SQLite decides which one is returned; listByVoucherNumber returns them all.
     */
    public static StockMovement loadByVoucherNumber(SQLiteDatabase database, String voucherNumber) {
        Cursor cursor = database.query("KESZLMOZGAS", COLUMNS, "bizonylatszam = ?", new String[]{voucherNumber}, null, null, null);
        StockMovement movement = cursor.moveToNext() ? new StockMovement(
                cursor.getLong(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getString(6),
                cursor.getString(7),
                cursor.getInt(8),
                cursor.getInt(9),
                cursor.getInt(10),
                cursor.getDouble(11),
                cursor.getDouble(12),
                cursor.getInt(13),
                cursor.getLong(14),
                cursor.getString(15),
                cursor.getString(16),
                cursor.getLong(17),
                cursor.getString(18),
                cursor.getInt(19),
                cursor.getString(20),
                cursor.getInt(21),
                cursor.getString(22),
                cursor.getString(23),
                cursor.getString(24),
                cursor.getString(25),
                cursor.getString(26),
                cursor.getString(27),
                cursor.getString(28),
                cursor.getString(29),
                cursor.getString(30),
                cursor.getInt(31),
                cursor.getString(32),
                cursor.getLong(33),
                cursor.getString(34),
                cursor.getString(35),
                cursor.getString(36),
                cursor.getString(37)) : null;
        cursor.close();
        return movement;
    }

    /**
     * Builds the prefix, then AppUtils.currentStamp(), then "/", then a five-digit serial. The
     * prefix comes from preference etaBizPref and the serial from the counter in etaBizSorsz; the
     * database is not read.
     */
    public static String nextVoucherNumber(SQLiteDatabase database) {
        StringBuffer sb = new StringBuffer();
        String voucherProto = Eta.getInstance().preferences.getString("etaBizPref", "0000AAA");
        sb.append(voucherProto).append(AppUtils.currentStamp()).append("/");
        // Integer.parseInt throws NumberFormatException if the stored counter is not a decimal
        // integer; a missing counter counts as 0, so the first number ends in "/00001".
        Integer serial = Integer.parseInt(Eta.getInstance().preferences.getString("etaBizSorsz", "0"));
        serial += 1;
        // The counter is saved before the number is returned, so each call uses up a serial even
        // if the voucher is never stored. Example: stored "41" becomes "42" and the result ends in
        // "/00042". apply() writes to disk in the background, while the in-memory preferences show
        // the new value at once.
        Eta.getInstance().preferences.edit().putString("etaBizSorsz", serial.toString()).apply();
        sb.append(formatSerial(serial));
        return sb.toString();
    }

    /**
     * Same as listSpeciesByUnit, but for valasztek values.
     */
    public static List<String> listSelectionsByUnit(SQLiteDatabase database, Long objektId, String type) {
        return listDistinctColumnValues(database, objektId, type, "valasztek");
    }

    /**
     * Overwrites every column except id on the row whose id is movement.id, using the same
     * field-to-column pairs as insertMovement; if no row has that id nothing changes and no error
     * is raised.
     */
    public static void updateMovement(SQLiteDatabase database, StockMovement movement) {
        ContentValues values = new ContentValues();
        values.put("nyomtatasdatum", movement.documentNumber);
        values.put("felveteldatum", movement.partNumber);
        values.put("dmunkacsapat", movement.itemName);
        values.put("kmunkacsapat", movement.itemCode);
        values.put("bizonylatszam", movement.itemDescription);
        values.put("vonalkod", movement.location);
        values.put("szarmazas", movement.storageCode);
        values.put("hosszusag", movement.quantityFrom);
        values.put("szelesseg", movement.quantityTo);
        values.put("magassag", movement.quantityUnit);
        values.put("mennyiseg", movement.unitPrice);
        values.put("egyenleg", movement.totalPrice);
        values.put("db", movement.status);
        values.put("keszletmozgasid", movement.createdAt);
        values.put("fafajkod", movement.customerName);
        values.put("befoglaloEgysId", movement.orderId);
        values.put("tipus", movement.customerCode);
        values.put("valasztek", movement.orderCode);
        values.put("state", movement.orderLine);
        values.put("hmod", movement.project);
        values.put("atmero", movement.phase);
        values.put("atmeroTipus", movement.projectCode);
        values.put("elsodlegesPartner", movement.comment);
        values.put("masodlagosPartner", movement.remark);
        values.put("egyebPartner", movement.extraOne);
        values.put("egyebFafajKod", movement.extraTwo);
        values.put("termelesModja", movement.extraThree);
        values.put("szallito", movement.extraFour);
        values.put("vevo", movement.extraFive);
        values.put("szallitojegySzama", movement.extraSix);
        values.put("szinkronizalt", movement.priority);
        values.put("masodlagosValasztek", movement.tag);
        values.put("szarmazasId", movement.batchId);
        values.put("befoglaloEgysTipus", movement.batchCode);
        values.put("ujKeszlethelyNev", movement.batchName);
        values.put("felvetelezo", movement.batchNote);
        values.put("jogcim", movement.batchExtra);
        database.update("KESZLMOZGAS", values, "id = ?", new String[]{Long.toString(movement.id)});
    }

    /**
     * Returns rows whose state is not 0 and whose szinkronizalt is 0, oldest id first.
     */
    public static List<StockMovement> listUnsynced(SQLiteDatabase database) {
        List<StockMovement> movements = new LinkedList<>();
        Cursor cursor = database.query("KESZLMOZGAS", COLUMNS, "state != ? AND szinkronizalt = ?", new String[]{"0", "0"}, null, null, "id");
        while (cursor.moveToNext()) {
            movements.add(new StockMovement(
                    cursor.getLong(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getString(5),
                    cursor.getString(6),
                    cursor.getString(7),
                    cursor.getInt(8),
                    cursor.getInt(9),
                    cursor.getInt(10),
                    cursor.getDouble(11),
                    cursor.getDouble(12),
                    cursor.getInt(13),
                    cursor.getLong(14),
                    cursor.getString(15),
                    cursor.getString(16),
                    cursor.getLong(17),
                    cursor.getString(18),
                    cursor.getInt(19),
                    cursor.getString(20),
                    cursor.getInt(21),
                    cursor.getString(22),
                    cursor.getString(23),
                    cursor.getString(24),
                    cursor.getString(25),
                    cursor.getString(26),
                    cursor.getString(27),
                    cursor.getString(28),
                    cursor.getString(29),
                    cursor.getString(30),
                    cursor.getInt(31),
                    cursor.getString(32),
                    cursor.getLong(33),
                    cursor.getString(34),
                    cursor.getString(35),
                    cursor.getString(36),
                    cursor.getString(37)));
        }
        cursor.close();
        return movements;
    }

    /**
     * Returns true when the unit's allapot is not 0 and it has no movement rows, and also when no
     * unit with that id exists, because then no row comes back and isEmpty stays 0.
     */
    public static boolean isUnitEmpty(SQLiteDatabase database, Long objektId) {
        // The left join keeps the unit even without movements, and count(KESZLMOZGAS.id) skips the
        // resulting nulls, giving 0. Example: allapot 0 yields 1, so false; allapot 2 with three
        // movements yields 3, so false; allapot 2 with none yields 0, so true.
        Cursor cursor = database.rawQuery("select " +
                        "case BEFOGLALOEGYS.allapot when 0 then 1 else count(KESZLMOZGAS.id) end " +
                        "from BEFOGLALOEGYS " +
                        "left join KESZLMOZGAS on KESZLMOZGAS.befoglaloEgysId = BEFOGLALOEGYS.ID " +
                        "where BEFOGLALOEGYS.ID = ? " +
                        "group by BEFOGLALOEGYS.ID",
                new String[]{Long.toString(objektId)});
        int isEmpty = 0;
        if (cursor.moveToNext()) {
            isEmpty = cursor.getInt(0);
        }
        cursor.close();
        return isEmpty == 0;
    }

    /**
     * Passes -1 for both ids, so the CASE in queryUnitSummary falls through to state for every row
     * with an id other than -1; returns the first group whose rounded sum is not zero, or null
     * when every group balances to zero.
     */
    public static ItemRecord findUnitBalance(SQLiteDatabase database, Long objektId) {
        return queryUnitSummary(database, objektId, -1l, -1l, "!=");
    }

    /**
     * Returns true when at least one row with state 0 belongs to a unit that
     * EnclosingUnitDao.findById returns non-null for. Ids are collected and the cursor closed
     * first, then looked up one by one, stopping at the first hit; a unit with several such rows
     * is looked up once per row.
     */
    public static boolean hasPendingUnits(SQLiteDatabase database) {
        List<Long> ids = new LinkedList<>();
        Cursor cursor = database.query("KESZLMOZGAS", new String[]{"befoglaloEgysId"}, "state = ?", new String[]{"0"}, null, null, null);
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(0));
        }
        cursor.close();
        for (Long id : ids) {
            if (EnclosingUnitDao.findById(database, id) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the unit's rows whose state is neither 0 nor 3, newest first, filling only id and
     * the thirteen fields set below.
     */
    public static List<StockMovement> listActiveByUnit(SQLiteDatabase database, Long objektId) {
        List<StockMovement> movements = new LinkedList<>();
        Cursor cursor = database.query("KESZLMOZGAS", new String[]{"id", "fafajkod", "valasztek", "mennyiseg", "bizonylatszam", "felveteldatum", "tipus", "hmod", "hosszusag", "atmero", "db", "state", "szinkronizalt", "befoglaloEgysId"}, "befoglaloEgysId = ? AND state != ? AND state != ?", new String[]{Long.toString(objektId), "0", "3"}, null, null, "id desc");
        while (cursor.moveToNext()) {
            StockMovement movement = new StockMovement();
            movement.id = cursor.getLong(0);
            movement.customerName = cursor.getString(1);
            movement.orderCode = cursor.getString(2);
            movement.unitPrice = cursor.getDouble(3);
            movement.itemDescription = cursor.getString(4);
            movement.partNumber = cursor.getString(5);
            movement.customerCode = cursor.getString(6);
            movement.project = cursor.getString(7);
            movement.quantityFrom = cursor.getInt(8);
            movement.phase = cursor.getInt(9);
            movement.status = cursor.getInt(10);
            movement.orderLine = cursor.getInt(11);
            movement.priority = cursor.getInt(12);
            movement.orderId = cursor.getLong(13);
            movements.add(movement);
        }
        cursor.close();
        return movements;
    }

    /**
     * Sets szinkronizalt to 1 on every row where it is 0, whatever the row's state, so it covers
     * more rows than listUnsynced returns.
     */
    public static void markAllSynced(SQLiteDatabase database) {
        database.execSQL("UPDATE KESZLMOZGAS SET szinkronizalt=1 WHERE szinkronizalt==0");
    }

    /**
     * Deletes the row with that id; a null id gives the text "id=null", which matches no row.
     */
    public static void deleteMovement(SQLiteDatabase database, Long movementId) {
        database.delete("KESZLMOZGAS", "id=" + movementId, null);
    }

    /**
     * Like listByMovementAndUnitType without the befoglaloEgysTipus filter: every
     * TERMELESATDOLGOZAS row linked to movementId, newest first.
     */
    public static List<StockMovement> listProcessingByMovement(SQLiteDatabase database, Long movementId) {
        List<StockMovement> movements = new LinkedList<>();
        Cursor cursor = database.query("KESZLMOZGAS", COLUMNS, "keszletmozgasid = ? AND tipus = ?", new String[]{Long.toString(movementId), ProductionOperation.TERMELESATDOLGOZAS.toString()}, null, null, "id DESC");
        while (cursor.moveToNext()) {
            movements.add(new StockMovement(
                    cursor.getLong(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getString(5),
                    cursor.getString(6),
                    cursor.getString(7),
                    cursor.getInt(8),
                    cursor.getInt(9),
                    cursor.getInt(10),
                    cursor.getDouble(11),
                    cursor.getDouble(12),
                    cursor.getInt(13),
                    cursor.getLong(14),
                    cursor.getString(15),
                    cursor.getString(16),
                    cursor.getLong(17),
                    cursor.getString(18),
                    cursor.getInt(19),
                    cursor.getString(20),
                    cursor.getInt(21),
                    cursor.getString(22),
                    cursor.getString(23),
                    cursor.getString(24),
                    cursor.getString(25),
                    cursor.getString(26),
                    cursor.getString(27),
                    cursor.getString(28),
                    cursor.getString(29),
                    cursor.getString(30),
                    cursor.getInt(31),
                    cursor.getString(32),
                    cursor.getLong(33),
                    cursor.getString(34),
                    cursor.getString(35),
                    cursor.getString(36),
                    cursor.getString(37)));
        }
        cursor.close();
        return movements;
    }

    /**
     * Returns a two-element list for TERMELESATDOLGOZAS rows linked to movementId: the absolute
     * value of the summed mennyiseg as a Double, then the row count as an Integer, so callers must
     * cast each entry. Example: quantities -4.5 and -8.0 give [12.5, 2].
     */
    public static List<Object> sumQuantityAndCount(SQLiteDatabase database, Long movementId) {
        List<Object> sums = new LinkedList<>();
        // An aggregate with no GROUP BY returns one row even when nothing matches, so the branch
        // below runs and the count is 0.
        Cursor cursor = database.rawQuery("select sum(mennyiseg), count(*) from KESZLMOZGAS where keszletmozgasid = ? AND tipus = ?;", new String[]{movementId.toString(), ProductionOperation.TERMELESATDOLGOZAS.toString()});
        if (cursor.moveToNext()) {
            // Math.abs applies to the total, not to each row: -4.5 and 3.0 give 1.5, not 7.5.
            sums.add(Math.abs(cursor.getDouble(0)));
            sums.add(cursor.getInt(1));
        }
        cursor.close();
        return sums;
    }

    /**
     * Sets state to 1 (closed).
     */
    public static void markClosed(SQLiteDatabase database, Long movementId) {
        // The id is passed as a bind argument for the ?, and an id that matches no row leaves the
        // table unchanged.
        database.execSQL("UPDATE KESZLMOZGAS SET state = 1 WHERE id = ?", new Object[]{movementId});
    }

    /**
     * Changes only fafajkod on the row with that id; passing null for species stores SQL NULL.
     */
    public static void updateSpecies(SQLiteDatabase database, Long movementId, String species) {
        database.execSQL("UPDATE KESZLMOZGAS SET fafajkod = ? WHERE id = ?", new Object[]{species, movementId});
    }

}
