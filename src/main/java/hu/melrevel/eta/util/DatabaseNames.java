/*
 * Holds database naming strings as public static fields that are not final, so any code can
 * reassign them; the three sd column names match the columns of the SUDAR table.
 */
package hu.melrevel.eta.util;

public class DatabaseNames {
    public static String dbType = "sqlite";
    public static String dbFileName = "sudar.db";
    public static String tableName = "sudar";
    public static String shortName = "rovidnev";
    public static String sd1230Column = "sd1230";
    public static String sd3050Column = "sd3050";
    public static String sd50Column = "sd50";
}
