/*
 * Mutable record with public fields, all null after the no-argument constructor or all set by the
 * full one.
 */
package hu.melrevel.eta.model;

public class Receipt {

    public Long id;

    public String code;

    public String name;

    public String unit;

    public Double price;

    public String description;

    public Long parentId;

    public String status;

    public Long createdAt;

    public String comment;

    public String extra;

    public Receipt() {
    }

    /**
     * aShortName fills the name field. The other arguments map to the same-named fields in
     * declaration order.
     */
    public Receipt(Long aId, String aCode, String aShortName, String aUnit, Double aPrice, String aDescription, Long aParentId, String aStatus, Long aCreatedAt, String aComment, String aExtra) {
        id = aId;
        code = aCode;
        name = aShortName;
        unit = aUnit;
        price = aPrice;
        description = aDescription;
        parentId = aParentId;
        status = aStatus;
        createdAt = aCreatedAt;
        comment = aComment;
        extra = aExtra;
    }

}
