/*
 * Mutable record of one stock movement with public, nullable boxed fields. One constructor fills
 * every field positionally, and another copies an existing movement. On the reprocessing details
 * screen, batchCode selects the ProcessingMode, customerCode gives the ProductionOperation label,
 * partNumber is formatted as a stamp and extraSix is shown on its own line.
 */
package hu.melrevel.eta.model;

public class StockMovement {

    public Long id;

    public String documentNumber;

    /**
     * The details screen formats this with AppUtils.formatStamp for the document line.
     */
    public String partNumber;

    public String itemName;

    public String itemCode;

    public String itemDescription;

    public String location;

    public String storageCode;

    public Integer quantityFrom;

    public Integer quantityTo;

    public Integer quantityUnit;

    /**
     * In CSOPORTOS mode, the reprocessing details screen overwrites this in memory with the item
     * list's total weight.
     */
    public Double unitPrice;

    public Double totalPrice;

    /**
     * Overwritten there in the same way with the list's total piece count.
     */
    public Integer status;

    public Long createdAt;

    public String customerName;

    /**
     * Passed to ProductionOperation.valueOf on that screen, so it must be null or a constant's
     * exact name.
     */
    public String customerCode;

    public Long orderId;

    public String orderCode;

    public Integer orderLine;

    public String project;

	public String projectCode;

    public Integer phase;

    public String comment;

    public String remark;

    public String extraOne;

    public String extraTwo;

    public String extraThree;

    public String extraFour;

    public String extraFive;

    public String extraSix;

    public Integer priority;

    public String tag;

    public Long batchId;

    /**
     * Parsed with ProcessingMode.valueOf on the details screen, where null or an unknown name
     * throws.
     */
    public String batchCode;

    public String batchName;

    public String batchNote;

    public String batchExtra;

    public StockMovement() {
    }

    /**
     * Arguments follow the field order, except that aPhase comes before aProjectCode; aPOne
     * through aPSix fill extraOne through extraSix. Positional callers must keep this exact order.
     */
    public StockMovement(Long aId, String aDocumentNumber, String aPartNumber, String aItemName, String aItemCode, String aItemDescription, String aLocation, String aStorageCode, Integer aFrom, Integer aTo, Integer aUnit, Double aUnitPrice, Double aTotalPrice, Integer aStatus, Long aCreatedAt, String aCustomerName, String aCustomerCode, Long anOrderId, String anOrderCode, Integer anOrderLine, String aProject, Integer aPhase, String aProjectCode, String aComment, String aRemark, String aPOne, String aPTwo, String aPThree, String aPFour, String aPFive, String aPSix, Integer aPriority, String aTag, Long aBatchId, String aBatchCode, String aBatchName, String aBatchNote, String aBatchExtra) {
        id = aId;
        documentNumber = aDocumentNumber;
        partNumber = aPartNumber;
        itemName = aItemName;
        itemCode = aItemCode;
        itemDescription = aItemDescription;
        location = aLocation;
        storageCode = aStorageCode;
        quantityFrom = aFrom;
        quantityTo = aTo;
        quantityUnit = aUnit;
        unitPrice = aUnitPrice;
        totalPrice = aTotalPrice;
        status = aStatus;
        createdAt = aCreatedAt;
        customerName = aCustomerName;
        customerCode = aCustomerCode;
        orderId = anOrderId;
        orderCode = anOrderCode;
        orderLine = anOrderLine;
        project = aProject;
        phase = aPhase;
        projectCode = aProjectCode;
        comment = aComment;
        remark = aRemark;
        extraOne = aPOne;
        extraTwo = aPTwo;
        extraThree = aPThree;
        extraFour = aPFour;
        extraFive = aPFive;
        extraSix = aPSix;
        priority = aPriority;
        tag = aTag;
        batchId = aBatchId;
        batchCode = aBatchCode;
        batchName = aBatchName;
        batchNote = aBatchNote;
        batchExtra = aBatchExtra;
    }

    /**
     * Copies field by field. Every field is a String or an immutable boxed number, so a later
     * change to either object never reaches the other. A null argument throws
     * NullPointerException.
     */
    public StockMovement(StockMovement aStockMovement) {
        id = aStockMovement.id;
        documentNumber = aStockMovement.documentNumber;
        partNumber = aStockMovement.partNumber;
        itemName = aStockMovement.itemName;
        itemCode = aStockMovement.itemCode;
        itemDescription = aStockMovement.itemDescription;
        location = aStockMovement.location;
        storageCode = aStockMovement.storageCode;
        quantityFrom = aStockMovement.quantityFrom;
        quantityTo = aStockMovement.quantityTo;
        quantityUnit = aStockMovement.quantityUnit;
        unitPrice = aStockMovement.unitPrice;
        totalPrice = aStockMovement.totalPrice;
        status = aStockMovement.status;
        createdAt = aStockMovement.createdAt;
        customerName = aStockMovement.customerName;
        customerCode = aStockMovement.customerCode;
        orderId = aStockMovement.orderId;
        orderCode = aStockMovement.orderCode;
        orderLine = aStockMovement.orderLine;
        project = aStockMovement.project;
        projectCode = aStockMovement.projectCode;
        phase = aStockMovement.phase;
        comment = aStockMovement.comment;
        remark = aStockMovement.remark;
        extraOne = aStockMovement.extraOne;
        extraTwo = aStockMovement.extraTwo;
        extraThree = aStockMovement.extraThree;
        extraFour = aStockMovement.extraFour;
        extraFive = aStockMovement.extraFive;
        extraSix = aStockMovement.extraSix;
        priority = aStockMovement.priority;
        tag = aStockMovement.tag;
        batchId = aStockMovement.batchId;
        batchCode = aStockMovement.batchCode;
        batchName = aStockMovement.batchName;
        batchNote = aStockMovement.batchNote;
        batchExtra = aStockMovement.batchExtra;
    }

}
