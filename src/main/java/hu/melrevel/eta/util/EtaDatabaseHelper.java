/*
 * Opens the app's SQLite file through Android's SQLiteOpenHelper, defines its whole schema and
 * shares one helper whose methods forward to static DAO and query classes. Callers get the helper
 * from getInstance. Each forwarding method opens a readable or writable handle and passes it, with
 * its own arguments unchanged, to one DAO method, then returns that method's result. onCreate
 * builds the tables, then the views that read from one another, then the map tables. onUpgrade
 * throws all of this away through dropAllTables and rebuilds it from onCreate. Apart from the
 * schema and singleton code, only listRecordSummariesBySpecies does work of its own, filtering
 * rows in memory.
 */
package hu.melrevel.eta.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import hu.melrevel.eta.database.DamageTableDao;
import hu.melrevel.eta.database.EnclosingUnitDao;
import hu.melrevel.eta.database.ForestryMultiplierDao;
import hu.melrevel.eta.database.KeszletDao;
import hu.melrevel.eta.database.KeszletHelyDao;
import hu.melrevel.eta.database.KeszletHelyKeszletDao;
import hu.melrevel.eta.database.KeszletViewDao;
import hu.melrevel.eta.database.OrganisationDao;
import hu.melrevel.eta.database.OrganisationStockDao;
import hu.melrevel.eta.database.ParameterDao;
import hu.melrevel.eta.database.PartnerDao;
import hu.melrevel.eta.database.ProductionReportDao;
import hu.melrevel.eta.database.StockMovementDao;
import hu.melrevel.eta.database.StockMovementItemDao;
import hu.melrevel.eta.database.StockQueries;
import hu.melrevel.eta.database.StockReportDao;
import hu.melrevel.eta.database.TitleDao;
import hu.melrevel.eta.database.WorkSheetDao;
import hu.melrevel.eta.model.Coordinate;
import hu.melrevel.eta.model.EnclosingUnit;
import hu.melrevel.eta.model.ForestArea;
import hu.melrevel.eta.model.ItemRecord;
import hu.melrevel.eta.model.LoginCredentials;
import hu.melrevel.eta.model.Measurement;
import hu.melrevel.eta.model.NamedText;
import hu.melrevel.eta.model.Organisation;
import hu.melrevel.eta.model.Receipt;
import hu.melrevel.eta.model.Size;
import hu.melrevel.eta.model.StockItem;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.model.StringPair;
import hu.melrevel.eta.view.StockViewQuery;

import java.util.List;

public class EtaDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Uses the file eta.db and the default cursor factory (null); SQLiteOpenHelper compares the
     * version passed here with the version stored in the file when the database is first opened.
     */
    public EtaDatabaseHelper(Context adContext) {
        // Raising 123 makes the next open run onUpgrade, which deletes every row in every table
        // dropAllTables names. Lowering it makes SQLiteOpenHelper's default onDowngrade throw.
        super(adContext, "eta.db", null, 123);
    }

    /**
     * Filled lazily by getInstance; the constructor is public, so code that calls new directly
     * gets a separate helper with its own connection to the same file.
     */
    private static EtaDatabaseHelper instance;

    /**
     * Synchronized so that two threads calling at the same moment cannot each build a helper. Only
     * the first call's context is used; later context arguments are ignored even when they differ.
     */
    public static synchronized EtaDatabaseHelper getInstance(Context context) {
        if(instance == null) instance = new EtaDatabaseHelper(context);
        return instance;
    }

    /**
     * Must name every table and view that onCreate creates directly; if one is missing, the
     * matching CREATE in onCreate fails because the object still exists. IF EXISTS lets this run
     * on a file that lacks some of them.
     */
    private void dropAllTables(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS BEFOGLALOEGYS");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS KESZLHELY");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS POLYGON");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS POINT");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS mobilLayer");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS KESZLMOZGAS");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS KESZLMOZGASTETEL");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS ORGANISATION");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS KESZLET");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS PARTNER");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS MUVLAP");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS PARAMETER");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS JOGCIM");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS SARANG_SZAMITAS");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS SUDAR");
        sqLiteDatabase.execSQL("DROP VIEW IF EXISTS BEFOGLALOEGYSEGKESZLET");
        sqLiteDatabase.execSQL("DROP VIEW IF EXISTS KESZLETHELYKESZLET");
        sqLiteDatabase.execSQL("DROP VIEW IF EXISTS ORGANISATIONKESZLET");
        sqLiteDatabase.execSQL("DROP VIEW IF EXISTS KESZLETVIEW");
        // Rebuilds on the same handle, so every object dropped above comes back empty.
        onCreate(sqLiteDatabase);
    }


    /**
     * Like every query wrapper here, this opens the database through getReadableDatabase. On first
     * use that runs onCreate or onUpgrade before the DAO sees the handle. SQLiteOpenHelper caches
     * the connection, and this class never closes it.
     */
    public List<ItemRecord> listStockByLocation(Long pnLocationId) {
        return KeszletHelyKeszletDao.findByLocation(getReadableDatabase(), pnLocationId);
    }

    public int minStockDiameterByParent(Long pnParentId) {
        return KeszletDao.minDiameterByParent(getReadableDatabase(), pnParentId);
    }

    public ItemRecord findFirstStockByParent(Long nID) {
        return KeszletDao.findFirstByParent(getReadableDatabase(), nID);
    }

    public boolean existsStockByParent(Long pnParentId) {
        return KeszletDao.existsByParent(getReadableDatabase(), pnParentId);
    }

    public List<StockMovement> listProcessingByMovement(Long movementId) {
        return StockMovementDao.listProcessingByMovement(getReadableDatabase(), movementId);
    }

    public List<Object> sumQuantityAndCount(Long movementId) {
        return StockMovementDao.sumQuantityAndCount(getReadableDatabase(), movementId);
    }

    public List<String> listItemSpecies(Long lnMovementId) {
        return StockMovementItemDao.listSpecies(getReadableDatabase(), lnMovementId);
    }

    /**
     * Write wrappers use getWritableDatabase, which throws instead of falling back to read-only
     * when the file cannot be opened for writing.
     */
    public long insertLocation(ForestArea poDRecord) {
        return KeszletHelyDao.insert(getWritableDatabase(), poDRecord);
    }

    public ForestArea findLocationByName(String pcName) {
        return KeszletHelyDao.findLocationByName(getReadableDatabase(), pcName);
    }

    public Double findDamageValue(String speciesCode, Integer diameter) {
        return DamageTableDao.findDamageValue(getReadableDatabase(), speciesCode, diameter);
    }

    public Long insertEnclosingUnit(EnclosingUnit poBefoglalO) {
        return EnclosingUnitDao.insert(getWritableDatabase(), poBefoglalO);
    }

    public Long insertTitle(StringPair poPair) {
        return TitleDao.insert(getWritableDatabase(), poPair);
    }

    public Long insertStockRecord(ItemRecord poItem) {
        return KeszletDao.insertItem(getWritableDatabase(), poItem);
    }

    public Long insertMovement(StockMovement poMovement) {
        return StockMovementDao.insertMovement(getWritableDatabase(), poMovement);
    }

    public Long insertOrganisation(Organisation poOrganisation) {
        return OrganisationDao.insert(getWritableDatabase(), poOrganisation);
    }

    public Long insertParameter(NamedText poParam) {
        return ParameterDao.insert(getWritableDatabase(), poParam);
    }

    public Long insertPartner(LoginCredentials poUser) {
        return PartnerDao.insertPartner(getWritableDatabase(), poUser);
    }

    public Long insertMultiplier(Measurement poMeasurement) {
        return ForestryMultiplierDao.insertMultiplier(getWritableDatabase(), poMeasurement);
    }

    public Long insertDamageRow(Size poSize) {
        return DamageTableDao.insertDamageRow(getWritableDatabase(), poSize);
    }

    public List<String> listNamesByChoiceType(ChoiceType type) {
        return ParameterDao.listNamesByCode(getReadableDatabase(), type);
    }

    /**
     * This layer checks no argument for null or range; a null latitude, for example, reaches
     * findNearbyLocations as it is.
     */
    public List<ForestArea> findNearbyLocations(Double latitude, Double longitude) {
        return KeszletHelyDao.findNearbyLocations(getReadableDatabase(), latitude, longitude);
    }

    public List<EnclosingUnit> findEnclosingUnitsWithMovements(Long locationId, ProcessingMode mode) {
        return EnclosingUnitDao.findAllWithMovements(getReadableDatabase(), locationId, mode);
    }

    public List<StockMovement> listMovementsByUnitAndType(Long unitId, ProductionOperation type) {
        return StockMovementDao.listByUnitAndMovementType(getReadableDatabase(), unitId, type);
    }

    /**
     * The four trailing String filters are passed in the DAO's parameter order; because all four
     * are Strings, swapping two of them still compiles but filters on the wrong column.
     */
    public List<ItemRecord> findViewItems(Long unitId, Long locationId, String orgCode, String speciesCode, String choice, String processingMode) {
        return KeszletViewDao.findViewItems(getReadableDatabase(), unitId, locationId, orgCode, speciesCode, choice, processingMode);
    }

    public List<ItemRecord> findStockByParentWoodTypeDiameter(Long parentId, String woodType, Integer diameter) {
        return KeszletDao.findByParentWoodTypeDiameter(getReadableDatabase(), parentId, woodType, diameter);
    }

    /**
     * species, choice and unitType are all Strings, so a wrong order compiles without any warning.
     */
    public List<Receipt> findWorkSheets(Long locationId, String species, String choice, String unitType) {
        return WorkSheetDao.findByPlaceAndType(getReadableDatabase(), locationId, species, choice, unitType);
    }

    public List<ForestArea> searchLocations(String search, String orgCode) {
        return KeszletHelyDao.searchLocations(getReadableDatabase(), search, orgCode);
    }


    /**
     * The create and recreate wrappers run outside the version check, so they leave the stored
     * version at 123. After an upgrade the schema is again the one in onCreate, whatever these DAO
     * methods build.
     */
    public void createEnclosingUnitTable() {
        EnclosingUnitDao.createTable(getWritableDatabase());
    }

    /**
     * Takes the handle as an argument so onCreate can call it. Calling getWritableDatabase from
     * inside onCreate would throw, because SQLiteOpenHelper rejects a recursive open.
     */
    public void createMapTables(SQLiteDatabase l_db) {
        hu.melrevel.module.map.database.MapTables.createTables(l_db);
    }

    public void insertMovementItem(StockItem poItem) {
        StockMovementItemDao.insert(getWritableDatabase(), poItem);
    }

    /**
     * The species is passed separately from poItem, and nothing here checks that the two agree.
     */
    public void insertOrMergeMovementItemBySpecies(StockItem poItem, String species) {
        StockMovementItemDao.insertOrMergeBySpecies(getWritableDatabase(), poItem, species);

    }

    public void insertWorkSheet(Receipt poG) {
        WorkSheetDao.insert(getWritableDatabase(), poG);
    }

    public void deleteEnclosingUnit(Long nID) {
        EnclosingUnitDao.deleteById(getWritableDatabase(), nID);
    }

    /**
     * Both ids are Long and must be given unit first, then movement; swapping them compiles.
     */
    public void updateNegatedDb(Long unitId, Long movementId) {
        StockMovementItemDao.updateNegatedDb(getWritableDatabase(), unitId, movementId);
    }

    public void updateNegatedDbBySpecies(Long unitId, Long movementId, String species) {
        StockMovementItemDao.updateNegatedDbBySpecies(getWritableDatabase(), unitId, movementId, species);
    }

    public void deleteMovementItemsBySpecies(Long movementId, String species) {
        StockMovementItemDao.deleteByMovementAndSpecies(getWritableDatabase(), movementId, species);
    }

    public void incrementItemDb(Long itemId, boolean alwaysKeep) {
        StockMovementItemDao.incrementDb(getWritableDatabase(), itemId, alwaysKeep);
    }

    /**
     * All three ids are Long, so their order (unit, active movement, skipped movement) is checked
     * only by the reader.
     */
    public boolean isSummaryAbsent(Long unitId, Long activeMovementId, Long skippedMovementId) {
        return StockMovementDao.isSummaryAbsent(getReadableDatabase(), unitId, activeMovementId, skippedMovementId);
    }

    public ForestArea findLocationContaining(Double latitude, Double longitude) {
        return KeszletHelyDao.findLocationContaining(getReadableDatabase(), latitude, longitude);
    }

    public Organisation findOrganisationByCode(String code) {
        return OrganisationDao.findByCode(getReadableDatabase(), code);
    }

    public Double findMultiplier(String speciesCode, String selection) {
        return ForestryMultiplierDao.findMultiplier(getReadableDatabase(), speciesCode, selection);
    }

    public List<EnclosingUnit> findEnclosingUnitsByLocation(Long locationId) {
        return EnclosingUnitDao.findAllByStorageLocation(getReadableDatabase(), locationId);
    }

    public List<StockMovement> listMovementsByMovementAndUnitType(Long movementId, ProcessingMode unitType) {
        return StockMovementDao.listByMovementAndUnitType(getReadableDatabase(), movementId, unitType);
    }

    public void recreateLocationTable() {
        KeszletHelyDao.recreateTable(getWritableDatabase());
    }

    public void updateEnclosingUnit(EnclosingUnit poUnitToUpdate) {
        EnclosingUnitDao.update(getWritableDatabase(), poUnitToUpdate);
    }

    public void updateMovement(StockMovement poMovementtoUpdate) {
        StockMovementDao.updateMovement(getWritableDatabase(), poMovementtoUpdate);
    }

    public void insertOrMergeMovementItemByDiameter(StockItem poMovementItemToUpdate) {
        StockMovementItemDao.insertOrMergeByDiameter(getWritableDatabase(), poMovementItemToUpdate);
    }

    public void zeroItemDbBySpecies(Long movementId, String species) {
        StockMovementItemDao.zeroDbByMovementAndSpecies(getWritableDatabase(), movementId, species);
    }

    public void decrementItemDb(Long itemId, boolean alwaysKeep) {
        StockMovementItemDao.decrementDb(getWritableDatabase(), itemId, alwaysKeep);
    }

    /**
     * Takes the same argument order as isSummaryAbsent, but StockMovementItemDao answers it
     * instead of StockMovementDao.
     */
    public boolean hasNoItemsBelow(Long unitId, Long activeMovementId, Long skippedMovementId) {
        return StockMovementItemDao.hasNoneBelow(getReadableDatabase(), unitId, activeMovementId, skippedMovementId);
    }

    public void recreateWorkSheetTable() {
        WorkSheetDao.createTable(getWritableDatabase());
    }

    public EnclosingUnit findEnclosingUnitById(Long nBefoglaloID) {
        return EnclosingUnitDao.findById(getReadableDatabase(), nBefoglaloID);
    }

    /**
     * Differs from hasNoItemsBelow only in the DAO method it calls.
     */
    public boolean hasNoItemsBelowDetailed(Long unitId, Long activeMovementId, Long skippedMovementId) {
        return StockMovementItemDao.hasNoneBelowDetailed(getReadableDatabase(), unitId, activeMovementId, skippedMovementId);
    }

    public List<StockItem> listItemSummaries(Long movementId, String species) {
        return StockMovementItemDao.findByMovementAndSpecies(getReadableDatabase(), movementId, species);
    }

    public List<ItemRecord> listStockByOrganisation(String lc_Szervegys) {
        return OrganisationStockDao.listByOrganisation(getReadableDatabase(), lc_Szervegys);
    }

    public void updateOrMergeMovementItem(StockItem poItem) {
        StockMovementItemDao.updateOrMerge(getWritableDatabase(), poItem);
    }

    public List<ForestArea> findActiveLocations() {
        return KeszletHelyDao.findActiveLocations(getReadableDatabase());
    }

    public Receipt findWorkSheetById(Long lID) {
        return WorkSheetDao.findById(getReadableDatabase(), lID);
    }

    /**
     * Returns StockMovementDao.listSpeciesByUnit for the unit id and unit type.
     */
    public List<String> listSpeciesByUnit(Long unitId, String unitType) {
        return StockMovementDao.listSpeciesByUnit(getReadableDatabase(), unitId, unitType);
    }

    public List<StockMovement> listMovementsByVoucherNumber(String voucherNumber) {
        return StockMovementDao.listByVoucherNumber(getReadableDatabase(), voucherNumber);
    }

    public void updateMovementItem(StockItem poTetel) {
        StockMovementItemDao.update(getWritableDatabase(), poTetel);
    }

    public ForestArea findLocationById(Long lnID) {
        return KeszletHelyDao.findLocationById(getReadableDatabase(), lnID);
    }

    public StockMovement loadMovementByVoucherNumber(String voucherNumber) {
        return StockMovementDao.loadByVoucherNumber(getReadableDatabase(), voucherNumber);
    }

    /**
     * Returns StockMovementDao.listSelectionsByUnit for the unit id and unit type.
     */
    public List<String> listSelectionsByUnit(Long unitId, String unitType) {
        return StockMovementDao.listSelectionsByUnit(getReadableDatabase(), unitId, unitType);
    }

    public void recreateMovementTable()
    {
        StockMovementDao.recreateTable(getWritableDatabase());
    }

    public StockMovement loadMovementById(Long id)
    {
        return StockMovementDao.loadMovementById(getReadableDatabase(),id);
    }

    /**
     * Unlike the other lookups it takes a writable handle, so the DAO call may write to the
     * database.
     */
    public String nextVoucherNumber()
    {
        return StockMovementDao.nextVoucherNumber(getWritableDatabase());
    }

    public List<ItemRecord> findStockByParentAndWoodType(Long pnParentId, String pcWoodKindCode) {
        return KeszletDao.findByParentAndWoodType(getReadableDatabase(), pnParentId, pcWoodKindCode);
    }

    public double[] findDamageRow(String speciesCode) {
        return DamageTableDao.findDamageRow(getReadableDatabase(), speciesCode);
    }

    public List<String> findTitleNames(String code) {
        return TitleDao.findNames(getReadableDatabase(), code);
    }

    public void createMovementItemTable() {
        StockMovementItemDao.createTable(getWritableDatabase());
    }

    public void deleteMovement(Long nID) {
        StockMovementDao.deleteMovement(getWritableDatabase(), nID);
    }

    public StockMovement loadLatestMovementByUnit(Long nBefoglaloID) {
        return StockMovementDao.loadLatestByUnit(getReadableDatabase(), nBefoglaloID);
    }

    public List<StockMovement> listUnsyncedMovements() {
        return StockMovementDao.listUnsynced(getReadableDatabase());
    }

    public boolean hasPendingUnits() {
        return StockMovementDao.hasPendingUnits(getReadableDatabase());
    }

    public boolean isUnitEmpty(Long vnBefoglaloId) {
        return StockMovementDao.isUnitEmpty(getReadableDatabase(), vnBefoglaloId);
    }

    public ItemRecord findUnitBalance(Long lnBefoglaloEgysId) {
        return StockMovementDao.findUnitBalance(getReadableDatabase(), lnBefoglaloEgysId);
    }

    public List<EnclosingUnit> findModifiedEnclosingUnits() {
        return EnclosingUnitDao.findAllModified(getReadableDatabase());
    }

    public List<ItemRecord> listRecordSummaries(Long unitId) {
        return StockMovementItemDao.listSummaries(getReadableDatabase(), unitId);
    }

    public void clearEnclosingUnitModifiedFlags() {
        EnclosingUnitDao.clearModifiedFlags(getWritableDatabase());
    }

    public List<ItemRecord> listDetailedSummaries(Long unitId) {
        return StockMovementItemDao.listDetailedSummaries(getReadableDatabase(), unitId);
    }

    public void markAllMovementsSynced() {
        StockMovementDao.markAllSynced(getWritableDatabase());
    }

    public List<StockMovement> listActiveMovementsByUnit(Long vnBefoglaloId) {
        return StockMovementDao.listActiveByUnit(getReadableDatabase(), vnBefoglaloId);
    }

    public void createOrganisationTable() {
        OrganisationDao.createTable(getWritableDatabase());
    }

    public List<Organisation> listOrganisations() {
        return OrganisationDao.listAll(getReadableDatabase());
    }

    public void deleteItemsByMovement(Long pnMovementID) {
        StockMovementItemDao.deleteByMovement(getWritableDatabase(), pnMovementID);
    }

    public Organisation findFirstOrganisation() {
        return OrganisationDao.findFirst(getReadableDatabase());
    }

    public void zeroItemDbByMovement(Long id) {
        StockMovementItemDao.zeroDbByMovement(getWritableDatabase(), id);
    }

    /**
     * SQLiteOpenHelper runs this inside a transaction when the file has no schema, and
     * dropAllTables runs it again. No table created here declares a foreign key, NOT NULL or
     * UNIQUE constraint, so the database does not enforce any link between id columns.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE BEFOGLALOEGYS " +
                "( " +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", keszlethelyid INTEGER" +
                ", tipus TEXT" +
                ", azonosito TEXT" +
                ", xkoord REAL" +
                ", modified INTEGER" +
                ", egyediAzonosito TEXT" +
                ", allapot INTEGER" +
                ", ykoord REAL" +

                " )");

        // ID has no PRIMARY KEY or AUTOINCREMENT, so inserts must supply it and duplicate IDs are
        // accepted.
        sqLiteDatabase.execSQL("CREATE TABLE KESZLHELY " +
                "( " +
                "ID INTEGER" +
                ", tipus TEXT" +
                ", azonosito TEXT" +
                ", fnev TEXT" +
                ", szervegys TEXT" +
                ", terulet REAL" +
                ", xmin REAL" +
                ", xmax REAL" +
                ", ymin REAL" +
                ", ymax REAL" +
                ", xcenter REAL" +
                ", ycenter REAL" +
                ", kontener TEXT" +
                ", erdoReszlet TEXT" +
                ", isLeadDevice INTEGER" +
                ", geomtext REAL" +
                " )");

        sqLiteDatabase.execSQL("CREATE TABLE POLYGON " +
                "( " +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", NAME TEXT" +
                ", DATE TEXT" +
                ", CLOSED INTEGER" +
                ", STATE INTEGER" +
                " )");

        sqLiteDatabase.execSQL("CREATE TABLE POINT " +
                "( " +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", POL_ID INTEGER" +
                ", LATITUDE REAL" +
                ", LONGITUDE REAL" +
                " )");

        sqLiteDatabase.execSQL("CREATE TABLE mobilLayer " +
                "( " +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", TITLE TEXT" +
                ", TIPUS TEXT" +
                ", FILENEV TEXT" +
                ", MAPSFORGESTILUS TEXT" +
                ", KORVONALSZIN TEXT" +
                ", KITOLTES TEXT" +
                ", ORIGIN TEXT" +
                ", ENABLED INTEGER" +
                ",SEQUENCE INTEGER" +
                ",ATLATSZOSAG INTEGER" +
                " )");

        sqLiteDatabase.execSQL("CREATE TABLE KESZLMOZGAS " +
                "( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", nyomtatasdatum TEXT" +
                ", felveteldatum TEXT" +
                ", elsodlegesPartner TEXT" +
                ", masodlagosPartner TEXT" +
                ", egyebPartner TEXT" +
                ", egyebFafajKod TEXT" +
                ", termelesModja TEXT" +
                ", szallito TEXT" +
                ", vevo TEXT" +
                ", szallitojegySzama TEXT" +
                ", dmunkacsapat TEXT" +
                ", kmunkacsapat TEXT" +
                ", bizonylatszam TEXT" +
                ", vonalkod TEXT" +
                ", szarmazas TEXT" +
                ", hosszusag INTEGER" +
                ", atmeroTipus TEXT" +
                ", atmero INTEGER" +
                ", szelesseg INTEGER" +
                ", magassag INTEGER" +
                ", mennyiseg REAL" +
                ", egyenleg REAL" +
                ", db INTEGER" +
                ", keszletmozgasid INTEGER" +
                ", befoglaloEgysId INTEGER" +
                ", fafajkod TEXT" +
                ", tipus TEXT" +
                ", state INTEGER" +
                ", szinkronizalt INTEGER" +
                ", szarmazasId INTEGER" +
                ", hmod TEXT" +
                ", jogcim TEXT" +
                ", befoglaloEgysTipus TEXT" +
                ", masodlagosValasztek TEXT" +
                ", felvetelezo TEXT" +
                ", ujKeszlethelyNev TEXT" +
                ", valasztek TEXT" +
                ")");

        // The movement link is spelled keszlmozgasid here but keszletmozgasid in KESZLMOZGAS;
        // queries must use each table's own spelling.
        sqLiteDatabase.execSQL("CREATE TABLE KESZLMOZGASTETEL " +
                "( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", keszlmozgasid INTEGER" +
                ", hosszusag INTEGER" +
                ", atmero INTEGER" +
                ", db INTEGER" +
                ", mennyiseg REAL" +
                ", egyenleg REAL" +
                ", fafajkod TEXT" +
                ", belsoAzonosito TEXT" +
                ", kulsoAzonosito TEXT" +
                ", keszlmozgastetelid INTEGER" +
                ")");

        sqLiteDatabase.execSQL("CREATE TABLE ORGANISATION " +
                "( " +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", kod TEXT" +
                ", szint INTEGER" +
                ", nev TEXT" +
                " )");

        // KESZLET.tipus is INTEGER while BEFOGLALOEGYS.tipus is TEXT; KESZLETVIEW exposes only the
        // BEFOGLALOEGYS one.
        sqLiteDatabase.execSQL("CREATE TABLE KESZLET " +
                "( " +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", befoglaloegysid INTEGER" +
                ", keszlethelyid INTEGER" +
                ", szervegys TEXT" +
                ", fafaj TEXT" +
                ", valasztek TEXT" +
                ", hosszusag INTEGER" +
                ", atmero INTEGER" +
                ", db INTEGER" +
                ", tipus INTEGER" +
                ", szelesseg TEXT" +
                ", magassag TEXT" +
                ", atmeroTipus TEXT" +
                ", azonosito TEXT" +
                ", mennyiseg REAL" +
                " )");

        sqLiteDatabase.execSQL("CREATE TABLE PARTNER " +
                "( " +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", kod TEXT" +
                ", nev TEXT" +
                " )");

        sqLiteDatabase.execSQL("CREATE TABLE MUVLAP " +
                "( " +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", szarmazas TEXT" +
                ", hmod TEXT" +
                ", fafaj TEXT" +
                ", keszletfafaj TEXT" +
                ", valasztek TEXT" +
                ", mennyiseg REAL" +
                ", szarmazasId INTEGER" +
                ", muvlapszam TEXT" +
                ", egysegrakattipuskod TEXT" +
                ", keszlethelyId INTEGER" +
                ")");

        sqLiteDatabase.execSQL("CREATE TABLE PARAMETER " +
                "( " +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", kod TEXT" +
                ", nev TEXT" +
                " )");

        sqLiteDatabase.execSQL("CREATE TABLE JOGCIM " +
                "( " +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", kod TEXT" +
                ", nev TEXT" +
                " )");

        sqLiteDatabase.execSQL("CREATE TABLE SARANG_SZAMITAS " +
                "( " +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", fafaj TEXT" +
                ", valasztek TEXT" +
                ", szorzo REAL" +
                " )");

        // The column names sd1230, sd3050 and sd50 are the same strings as the column fields in
        // DatabaseNames, and SQLite matches the lower-case table name there to SUDAR because table
        // names ignore case.
        sqLiteDatabase.execSQL("CREATE TABLE SUDAR " +
                "( " +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", fafaj TEXT" +
                ", sd1230 REAL" +
                ", sd3050 REAL" +
                ", sd50 REAL" +
                " )");
        // Runs before the views below because KESZLETHELYKESZLET selects from
        // BEFOGLALOEGYSEGKESZLET, a view name that dropAllTables also removes.
        sqLiteDatabase.execSQL(StockViewQuery.viewSql);
        // Collapses rows that share all five grouping columns; for example, two rows for the same
        // organisation string, location, species, selection and type with mennyiseg 2.5 and 1.5
        // become one row with 4.0.
        sqLiteDatabase.execSQL("CREATE VIEW KESZLETHELYKESZLET " +
                "AS SELECT szervegys, keszlethelyid, fafaj, valasztek, tipus," +
                " sum(mennyiseg) as mennyiseg FROM BEFOGLALOEGYSEGKESZLET" +
                " GROUP BY szervegys, keszlethelyid, fafaj, valasztek, tipus");
        // A location row counts toward every organisation whose code appears between semicolons in
        // its szervegys. For example, ";A1;B2;" adds its quantity to both A1 and B2, while "A1;B2"
        // matches neither because it has no outer semicolons. LIKE ignores ASCII case here, and a
        // % or _ in a code acts as a wildcard.
        sqLiteDatabase.execSQL("CREATE VIEW ORGANISATIONKESZLET " +
                "AS SELECT ORGANISATION.kod as szervegys, fafaj, valasztek, tipus," +
                " sum(mennyiseg) as mennyiseg FROM KESZLETHELYKESZLET " +
                "join ORGANISATION on KESZLETHELYKESZLET.szervegys like '%;'||ORGANISATION.kod||';%' " +
                " GROUP BY ORGANISATION.kod, fafaj, valasztek, tipus");

        // An inner join, so a KESZLET row whose befoglaloegysid matches no BEFOGLALOEGYS.ID is
        // left out of the view.
        sqLiteDatabase.execSQL("CREATE VIEW KESZLETVIEW AS SELECT KESZLET.szervegys, KESZLET.keszlethelyid, KESZLET.befoglaloegysid, KESZLET.fafaj, KESZLET.valasztek, " +
                "KESZLET.mennyiseg, KESZLET.hosszusag, KESZLET.atmeroTipus, " +
                "KESZLET.atmero, KESZLET.db, KESZLET.szelesseg, KESZLET.magassag, BEFOGLALOEGYS.tipus, BEFOGLALOEGYS.azonosito" +
                " FROM KESZLET JOIN BEFOGLALOEGYS ON BEFOGLALOEGYS.ID = KESZLET.befoglaloegysid");

        // Uses the handle onCreate received, for the same recursion reason noted at
        // createMapTables.
        createMapTables(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i2) {
        // Ignores both the old and the new version, so every upgrade, from any version, wipes and
        // rebuilds. It runs in SQLiteOpenHelper's transaction, so a failing statement rolls the
        // whole rebuild back.
        dropAllTables(sqLiteDatabase);
    }


    public void recreateStockTable() {
        KeszletDao.recreateTable(getWritableDatabase());
    }

    public void deleteZeroItems(Long pnMovementId) {
        StockMovementItemDao.deleteZeroItems(getWritableDatabase(), pnMovementId);
    }


    public void recreatePartnerTable() {
        PartnerDao.recreateTable(getWritableDatabase());
    }

    public void deleteMovementItem(Long id) {
        StockMovementItemDao.deleteById(getWritableDatabase(), id);
    }

    public StockItem findMovementItem(Long id) {
        return StockMovementItemDao.findItem(getReadableDatabase(), id);
    }

    public List<LoginCredentials> listPartners() {
        return PartnerDao.getPartners(getReadableDatabase());
    }

    public List<String> findDistinctForestParts() {
        return KeszletHelyDao.findDistinctForestParts(getReadableDatabase());
    }

    public List<List<String>> loadStockMovements(Long id) {
        return StockReportDao.loadStockMovements(getReadableDatabase(), id);
    }


    public List<StockItem> listItemsByMovement(Long id) {
        return StockMovementItemDao.listByMovement(getReadableDatabase(), id);
    }

    public void createParameterTable() {
        ParameterDao.createTable(getWritableDatabase());
    }

    /**
     * Uses a readable handle, unlike nextVoucherNumber, so the DAO works on the same connection
     * but the call here does not ask for write access.
     */
    public String nextEnclosingUnitCode(Long id) {
        return EnclosingUnitDao.nextCode(getReadableDatabase(), id);
    }

    public void recreateMultiplierTable() {
        ForestryMultiplierDao.recreateTable(getWritableDatabase());
    }

    public void recreateDamageTable() {
        DamageTableDao.recreateTable(getWritableDatabase());
    }

    public boolean existsStockByLocation(Long lnID) {
        return KeszletDao.existsByLocation(getReadableDatabase(), lnID);
    }

    public List<ForestArea> findLocationsWithMovements() {
        return KeszletHelyDao.findDynamicLocations(getReadableDatabase());
    }

    public void deleteStockByParent(Long lnID) {
         KeszletDao.deleteByParent(getWritableDatabase(), lnID);
    }

    public List<ItemRecord> findStockByParent(Long id) {
        return KeszletDao.findByParent(getReadableDatabase(), id);
    }

    public void createTitleTable() {
        TitleDao.createTable(getWritableDatabase());
    }

    public ItemRecord findFirstByEnclosingUnit(Long pnID) {
        return StockQueries.findFirstByEnclosingUnit(getReadableDatabase(), pnID);
    }

    public List<String> getOriginList() {

        return ProductionReportDao.getOriginList(getReadableDatabase());
    }

    public List<Coordinate> getProductionReport() {
        return ProductionReportDao.getProductionReport(getReadableDatabase());
    }

    public List<ItemRecord> findAllByEnclosingUnit(Long id) {
        return StockQueries.findAllByEnclosingUnit(getReadableDatabase(), id);
    }

    public void markStockMovementClosed(Long id) {
        StockMovementDao.markClosed(getWritableDatabase(), id);
    }

    public void updateFafaj(Long id, String fafaj) {
        StockMovementDao.updateSpecies(getWritableDatabase(), id, fafaj);
    }

    /**
     * The rows of listRecordSummaries whose species code equals the given one.
     */
    public List<ItemRecord> listRecordSummariesBySpecies(Long id, String species) {
        // Starts empty, so an id with no summaries, or no match, yields an empty list rather than
        // null.
        List<ItemRecord> summaries = new java.util.LinkedList<>();
        // Each call fetches every summary for the id through listRecordSummaries and filters
        // afterwards, keeping the DAO's row order.
        for (ItemRecord summary : listRecordSummaries(id)) {
            // Called on species, so a null species throws NullPointerException, while a summary
            // whose code is null is simply skipped. The match is exact and case-sensitive: "TK"
            // does not match "tk".
            if (species.equals(summary.code)) {
                summaries.add(summary);
            }
        }
        return summaries;
    }
}
