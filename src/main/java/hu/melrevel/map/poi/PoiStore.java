package hu.melrevel.map.poi;

import java.util.List;

/** Common poi marker interface */
public interface PoiStore {

    /** Refresh marker set */
    public void refresh();

    /** Set marker points */
    public void setPoints(List points);
}
