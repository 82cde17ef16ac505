/*
 * Mutable record of one item row with public, nullable boxed fields. The no-argument constructor
 * leaves every field null, and the other two fill them positionally.
 */
package hu.melrevel.eta.model;

public class ItemRecord {

    public Long id;

    public Long groupId;

    public Long subId;

    public String unit;

    public String code;

    public String label;

    /**
     * These are boxed types, so any may be null, and unboxing a null one in arithmetic or a
     * comparison throws NullPointerException.
     */
    public Double weight;
    public Integer quantity;
    public Integer count;
    public Integer total;

	public Integer sequence;

	public Integer minCount;
	public Integer maxCount;

    public String note;

    public String name;

    public String description;

    public String extraNote;

    public ItemRecord() {
    }

    /**
     * Sets every field except name, description and extraNote, which stay null.
     */
    public ItemRecord(Long aId, Long aGroupId, Long aSubId, String aUnit, String aCode, String aLabel, Double aWeight, Integer aQuantity, Integer aCount, Integer aTotal, Integer aSequence, Integer aMinCount, Integer aMaxCount, String aNote) {
        id = aId;
        groupId = aGroupId;
        subId = aSubId;
        unit = aUnit;
        code = aCode;
        label = aLabel;
        weight = aWeight;
        quantity = aQuantity;
        count = aCount;
        total = aTotal;
        sequence = aSequence;
        minCount = aMinCount;
        maxCount = aMaxCount;
        note = aNote;
    }

    /**
     * Same as the fourteen-argument form plus extraNote. name and description still stay null and
     * can only be set by direct assignment.
     */
    public ItemRecord(Long aId, Long aGroupId, Long aSubId, String aUnit, String aCode, String aLabel, Double aWeight, Integer aQuantity, Integer aCount, Integer aTotal, Integer aSequence, Integer aMinCount, Integer aMaxCount, String aNote, String aExtraNote) {
        id = aId;
        groupId = aGroupId;
        subId = aSubId;
        unit = aUnit;
        code = aCode;
        label = aLabel;
        weight = aWeight;
        quantity = aQuantity;
        count = aCount;
        total = aTotal;
        sequence = aSequence;
        minCount = aMinCount;
        maxCount = aMaxCount;
        note = aNote;
        extraNote = aExtraNote;
    }

}
