/*
 * Holds one stock location's bounds, centre point, geometry text, naming and organisation fields
 * in public mutable fields. They are filled either one by one after the empty constructor or all
 * at once by the full constructor. isEditable decides editing from isLeadDevice alone.
 */
package hu.melrevel.eta.model;

/**
 * Mutable KESZLHELY row (stock location); numbers are boxed and may be null.
 */
public class ForestArea {

    public Long id;

    public String identifier;

    public Double area;

    public String type;

    public Double xmin;

    public Double xmax;

    public Double ymin;

    public Double ymax;

    public Double xcenter;

    public Double ycenter;

    public String geomText;

    public String name;

    public String orgUnits;

    public String forestPart;

    /**
     * isEditable treats 1 as the lead device; null, 0 or any other value means not editable.
     */
    public Integer isLeadDevice;

    public String container;

    public ForestArea() {
    }

    public ForestArea(Long aId, String aIdentifier, Double aArea, String aType, Double aXmin, Double aXmax, Double aYmin, Double aYmax, Double aXcenter, Double aYcenter, String aGeomText, String aName, String aOrgUnits, String aForestPart, int aIsLeadDevice, String aContainer) {
        id = aId;
        identifier = aIdentifier;
        area = aArea;
        type = aType;
        xmin = aXmin;
        xmax = aXmax;
        ymin = aYmin;
        ymax = aYmax;
        xcenter = aXcenter;
        ycenter = aYcenter;
        geomText = aGeomText;
        name = aName;
        orgUnits = aOrgUnits;
        forestPart = aForestPart;
        // The int argument is autoboxed, so this constructor never leaves isLeadDevice null; only
        // the empty constructor does.
        isLeadDevice = aIsLeadDevice;
        container = aContainer;
    }

    /**
     * Only the lead device of a location may add or change its units and movements.
     */
    public boolean isEditable() {
        // The null check must come first, because comparing a null Integer with 1 unboxes it and
        // throws NullPointerException.
        return isLeadDevice != null && isLeadDevice == 1;
    }

}
