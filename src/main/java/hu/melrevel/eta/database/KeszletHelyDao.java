/*
 * Static helpers manage the KESZLHELY table of locations, each mapped to a ForestArea using the
 * same sixteen-column order in every reader. List lookups go through queryLocations, which sorts
 * by azonosito and can cap the row count. findNearbyLocations adds a coordinate box and re-sorts
 * the rows by distance. findLocationContaining builds on it by parsing each candidate's geomtext
 * through MapFactory and testing the point against the resulting polygons. findDynamicLocations
 * instead joins through BEFOGLALOEGYS and KESZLMOZGAS, so it needs those tables to exist, and
 * recreateTable drops and rebuilds KESZLHELY, erasing its rows.
 */
package hu.melrevel.eta.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.osmdroid.util.GeoPoint;

import hu.melrevel.core.MapFactory;
import hu.melrevel.core.api.ItemSet;
import hu.melrevel.eta.model.ForestArea;
import hu.melrevel.eta.util.LocationType;
import hu.melrevel.module.map.service.GeoMeasure;

public class KeszletHelyDao {

    /**
     * ID is written from the model, because this table has no AUTOINCREMENT key. The result is the
     * row ID from SQLiteDatabase.insert, or -1 on failure.
     */
    public static long insert(SQLiteDatabase db, ForestArea location){
        ContentValues values = new ContentValues();
        values.put("ID", location.id);
        values.put("azonosito", location.identifier);
        values.put("terulet", location.area);
        values.put("tipus", location.type);
        values.put("xmin", location.xmin);
        values.put("xmax", location.xmax);
        values.put("ymin", location.ymin);
        values.put("ymax", location.ymax);
        values.put("xcenter", location.xcenter);
        values.put("ycenter", location.ycenter);
        values.put("geomtext", location.geomText);
        values.put("fnev", location.name);
        values.put("szervegys", location.orgUnits);
        values.put("erdoReszlet", location.forestPart);
        values.put("isLeadDevice", location.isLeadDevice);
        values.put("kontener", location.container);
        return db.insert("KESZLHELY", null, values);
    }

    public static ForestArea findLocationById(SQLiteDatabase db, Long id) {
        Cursor cursor = db.query("KESZLHELY",
                new String[]{"ID","azonosito","terulet","tipus","xmin","xmax","ymin","ymax","xcenter","ycenter","geomtext","fnev","szervegys","erdoReszlet","isLeadDevice","kontener"},
                "ID = ?",new String[]{Long.toString(id)},
                null, null, null);
        ForestArea location = null;
        // Only the first matching row is used. A null result means no location has this ID.
        if(cursor.moveToNext()){
            location = new ForestArea(cursor.getLong(0),cursor.getString(1),cursor.getDouble(2),
                    cursor.getString(3),cursor.getDouble(4),cursor.getDouble(5),
                    cursor.getDouble(6),cursor.getDouble(7),cursor.getDouble(8),
                    cursor.getDouble(9),cursor.getString(10),cursor.getString(11),
                    cursor.getString(12),cursor.getString(13),cursor.getInt(14),
                    cursor.getString(15));
        }
        cursor.close();
        return location;
    }

    public static ForestArea findLocationByName(SQLiteDatabase db, String name) {
        Cursor cursor = db.query("KESZLHELY",
                new String[]{"ID","azonosito","terulet","tipus","xmin","xmax","ymin","ymax","xcenter","ycenter","geomtext","fnev","szervegys","erdoReszlet","isLeadDevice","kontener"},
                "fnev = ?",new String[]{name},
                null, null, null);
        ForestArea location = null;
        // fnev is matched exactly with =, which is case-sensitive under SQLite's default
        // collation. If several locations share the name, the first row returned wins, since no
        // ordering is applied. A null result means none matched.
        if(cursor.moveToNext()){
            location = new ForestArea(cursor.getLong(0),cursor.getString(1),cursor.getDouble(2),
                    cursor.getString(3),cursor.getDouble(4),cursor.getDouble(5),
                    cursor.getDouble(6),cursor.getDouble(7),cursor.getDouble(8),
                    cursor.getDouble(9),cursor.getString(10),cursor.getString(11),
                    cursor.getString(12),cursor.getString(13),cursor.getInt(14),
                    cursor.getString(15));
        }
        cursor.close();
        return location;
    }

    public static List<ForestArea> findNearbyLocations(SQLiteDatabase db, Double y, Double x) {
        // bounding box around the point; results are ordered by distance
        Double y1 = y-0.0045;
        Double y2 = y+0.0045;
        Double x1 = x-(0.006);
        Double x2 = x+(0.006);
        // The 101-row limit is applied in azonosito order before any distance is computed. In a
        // dense box, the rows kept are therefore the first 101 by identifier, not the 101 nearest.
        List<ForestArea> list = queryLocations(db,
                "ycenter > ? AND ycenter < ? AND xcenter > ? AND xcenter < ? ",
                new String[]{y1.toString(),y2.toString(),x1.toString(),x2.toString()},"101");
        List<Double> dists = new LinkedList<>();
        // Locations are grouped by their exact distance value so that ties stay together. dists
        // holds each distinct distance once, ready to be sorted.
        Map<Double,List<ForestArea>> map = new HashMap<>();
        for(ForestArea record : list){
            Double dist =  GeoMeasure.distance(new GeoPoint(y.doubleValue(),x.doubleValue()),
                    new GeoPoint(record.ycenter,record.xcenter));
            if(map.containsKey(dist)){
                map.get(dist).add(record);
            }else{
                dists.add(dist);
                List<ForestArea> curList = new ArrayList<>();
                curList.add(record);
                map.put(dist, curList);
            }
        }
        // Sorting the distinct distances and then appending each group gives nearest-first order.
        // Locations at the same distance keep their azonosito order.
        Collections.sort(dists);
        List<ForestArea> finalList = new LinkedList<>();
        for(Double dist : dists){
            finalList.addAll(map.get(dist));
        }
        return finalList;
    }

    /**
     * Excludes type TR. search matches azonosito as a prefix and fnev or kontener as a
     * substring. If both arguments are null, there is no filter, and the first 101 locations of
     * any type are returned.
     */
    public static List<ForestArea> searchLocations(SQLiteDatabase db, String search, String szervegys){
        String query = null;
        String[] pars = null;
        // The pattern %;code;% matches only a whole code inside a semicolon-delimited list. For
        // example, code 12 matches ;3;12;7; but not ;123;.
        if(search != null && szervegys != null){
            query = "(azonosito LIKE ? OR fnev LIKE ? OR kontener LIKE ? ) AND szervegys LIKE ? AND tipus != ?";
            pars = new String[]{search+"%","%"+search+"%","%"+search+"%","%;"+szervegys+";%", LocationType.TR.toString()};

        }else if(search != null){
            query = "(azonosito LIKE ? OR fnev LIKE ? OR kontener LIKE ? ) AND tipus != ?";
            pars = new String[]{search+"%","%"+search+"%","%"+search+"%", LocationType.TR.toString()};
        }else if(szervegys != null){
            query = "szervegys LIKE ? AND tipus != ?";
            pars = new String[]{"%;"+szervegys+";%", LocationType.TR.toString()};
        }
        // Every branch sorts by azonosito and caps the result at 101 rows.
        return queryLocations(db, query, pars,"101");
    }

    public static List<ForestArea> findActiveLocations(SQLiteDatabase db) {
        // Excludes the STR and T types with no row limit. Under SQL comparison rules, a row whose
        // tipus is NULL fails both tests and is also left out.
        return queryLocations(db,
                "tipus != ? AND tipus !=? ",new String[]{LocationType.STR.toString(),LocationType.T.toString()},null);
    }

    /**
     * All list queries use this reader. A null query with null bindValues means no WHERE clause,
     * and a null limit means no cap, while rows are always ordered by azonosito. The column array
     * must stay aligned with the ForestArea constructor arguments below.
     */
    private static List<ForestArea> queryLocations(SQLiteDatabase db, String query, String[] bindValues, String limit){
        List<ForestArea> list = new ArrayList<>();
        Cursor cursor = db.query("KESZLHELY",
                new String[]{"ID","azonosito","terulet","tipus","xmin","xmax","ymin","ymax","xcenter","ycenter","geomtext","fnev","szervegys","erdoReszlet","isLeadDevice","kontener"},
                query, bindValues,
                null, null, "azonosito",limit);
        while(cursor.moveToNext()){
            ForestArea location = new ForestArea(cursor.getLong(0),cursor.getString(1),cursor.getDouble(2),
                    cursor.getString(3),cursor.getDouble(4),cursor.getDouble(5),
                    cursor.getDouble(6),cursor.getDouble(7),cursor.getDouble(8),
                    cursor.getDouble(9),cursor.getString(10),cursor.getString(11),
                    cursor.getString(12),cursor.getString(13),cursor.getInt(14),
                    cursor.getString(15));
            list.add(location);
        }
        cursor.close();
        return list;
    }

    public static void recreateTable(SQLiteDatabase db) {
        String dropQueryTable = "DROP TABLE IF EXISTS KESZLHELY";
        db.execSQL(dropQueryTable);
        // The column order here differs from the reader projections. This does not matter, because
        // every query names its columns explicitly.
        String createQueryTable ="CREATE TABLE KESZLHELY ( ID INTEGER, tipus TEXT, azonosito TEXT, fnev TEXT, szervegys TEXT, terulet REAL" +
                ", xmin REAL, xmax REAL, ymin REAL, ymax REAL, xcenter REAL, ycenter REAL, kontener TEXT, erdoReszlet TEXT, isLeadDevice INTEGER, geomtext REAL )";
        db.execSQL(createQueryTable);
    }

    /**
     * Only the in-box candidates from findNearbyLocations are tested, nearest first. The first
     * polygon containing the point wins. Stores that report hasFailed() are skipped, and null
     * means no hit.
     */
    public static ForestArea findLocationContaining(SQLiteDatabase db, Double latitude, Double longitude) {
        List<ForestArea> list = findNearbyLocations(db, latitude,longitude);
        for(int i = 0 ; i < list.size(); i++){
            // Each candidate's geomtext is passed to MapFactory.createWktParser. getItems yields a
            // list of polygons, each a list of GeoPoint, and containment in any one of them is
            // enough.
            ItemSet store = MapFactory.createWktParser(list.get(i).geomText);
            if(!store.hasFailed()){
                List<List<GeoPoint>> polys = store.getItems();
                for(int j = 0; j < polys.size(); j++){
                    // Latitude is passed first, the same y-then-x order this class uses when it
                    // builds a GeoPoint.
                    if(GeoMeasure.isPointInPolygon(latitude.doubleValue(),longitude.doubleValue(),polys.get(j))){
                        return list.get(i);
                    }
                }
            }
        }
        return null;
    }

    public static List<ForestArea> findDynamicLocations(SQLiteDatabase db) {
        // The WHERE condition on KESZLMOZGAS.state turns the left joins into a match requirement.
        // Only non-STR locations with at least one BEFOGLALOEGYS row that has a movement in state
        // 0 are returned. DISTINCT removes the duplicates that several units or movements would
        // otherwise produce.
        String query = "select distinct KESZLHELY.ID,KESZLHELY.azonosito,KESZLHELY.terulet,KESZLHELY.tipus,KESZLHELY.xmin,KESZLHELY.xmax,KESZLHELY.ymin,KESZLHELY.ymax,KESZLHELY.xcenter,KESZLHELY.ycenter,KESZLHELY.geomtext,KESZLHELY.fnev,KESZLHELY.szervegys,KESZLHELY.erdoReszlet,KESZLHELY.isLeadDevice,KESZLHELY.kontener from KESZLHELY left join BEFOGLALOEGYS on KESZLHELY.ID = BEFOGLALOEGYS.keszlethelyid left join KESZLMOZGAS on BEFOGLALOEGYS.ID = KESZLMOZGAS.befoglaloEgysId where KESZLMOZGAS.state = ? AND KESZLHELY.tipus != ?";
        String[] params = new String[]{"0",LocationType.STR.toString()};
        List<ForestArea> list = new ArrayList<>();
        Cursor cursor = db.rawQuery(query,params);
        while(cursor.moveToNext()){
            ForestArea location = new ForestArea(cursor.getLong(0),cursor.getString(1),cursor.getDouble(2),
                    cursor.getString(3),cursor.getDouble(4),cursor.getDouble(5),
                    cursor.getDouble(6),cursor.getDouble(7),cursor.getDouble(8),
                    cursor.getDouble(9),cursor.getString(10),cursor.getString(11),
                    cursor.getString(12),cursor.getString(13),cursor.getInt(14),
                    cursor.getString(15));
            list.add(location);
        }
        cursor.close();
        return list;
    }

    public static List<String> findDistinctForestParts(SQLiteDatabase db) {
        List<String> list = new LinkedList<>();
        // With the distinct flag and ordering on erdoReszlet, each non-null value is returned
        // once, in alphabetical order. The empty argument array matches a selection that has no
        // placeholders.
        Cursor cursor = db.query(true, "KESZLHELY",new String[]{"erdoReszlet"},
                "erdoReszlet is not null",new String[]{}, null,null,"erdoReszlet",null);
        while(cursor.moveToNext()){
            list.add(cursor.getString(0));
        }
        cursor.close();
        return list;
    }
}
