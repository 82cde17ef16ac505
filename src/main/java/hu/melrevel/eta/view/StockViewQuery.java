/*
 * Holds the SQL that creates the BEFOGLALOEGYSEGKESZLET view, summing KESZLET mennyiseg and db per
 * combination of szervegys, keszlethelyid, befoglaloegysid and item attributes, joined to
 * BEFOGLALOEGYS for the unit type.
 */
package hu.melrevel.eta.view;

import hu.melrevel.eta.util.ProcessingMode;

public class StockViewQuery {
    /**
     * fafaj is blanked for CSOPORTOS units and hosszusag for EGYEDI units in both the select list
     * and GROUP BY, so rows differing only there merge; e.g. two otherwise equal EGYEDI rows of
     * lengths 300 and 400 give one row with their sums. The type literals come from the enum's
     * toString and must match what tipus stores.
     */
    public static final String viewSql = "CREATE VIEW " +
            "BEFOGLALOEGYSEGKESZLET AS " +
            "SELECT" +
            " KESZLET.szervegys, " +
            "KESZLET.keszlethelyid, " +
            "KESZLET.befoglaloegysid, " +
            "CASE WHEN BEFOGLALOEGYS.tipus = '" + ProcessingMode.CSOPORTOS.toString() + "' then '' else " +
            "KESZLET.fafaj end as fafaj, " +
            "KESZLET.valasztek, " +
            "KESZLET.szelesseg, " +
            "KESZLET.magassag, " +
            "CASE WHEN BEFOGLALOEGYS.tipus = '" + ProcessingMode.EGYEDI.toString() + "' then '' else " +
            "KESZLET.hosszusag end as hosszusag, " +
            "KESZLET.atmeroTipus, " +
            "BEFOGLALOEGYS.tipus, " +
            "sum(KESZLET.mennyiseg) as mennyiseg, " +
            "sum(KESZLET.db) as db " +
            "FROM KESZLET JOIN BEFOGLALOEGYS ON BEFOGLALOEGYS.ID = KESZLET.befoglaloegysid " +
            "GROUP BY KESZLET.szervegys, KESZLET.keszlethelyid, KESZLET.befoglaloegysid, " +
            "CASE WHEN BEFOGLALOEGYS.tipus = '" + ProcessingMode.CSOPORTOS.toString() + "' then '' else " +
            "KESZLET.fafaj end, KESZLET.valasztek, KESZLET.szelesseg, KESZLET.magassag, CASE WHEN BEFOGLALOEGYS.tipus = '" + ProcessingMode.EGYEDI.toString() + "' then '' else " +
            "KESZLET.hosszusag end, KESZLET.atmeroTipus, BEFOGLALOEGYS.tipus";

}
