package hu.melrevel.eta.model;

/**
 * Mutable KESZLMOZGASTETEL row (movement item); numbers are boxed, so null means not set.
 */
public class StockItem {

    public Long id;

    public Long stockMovementId;

    public Integer length;

    public Integer diameter;

    public Integer count;

    public Double quantity;

    public Double balance;

    public Long movementItemId;

    public String speciesCode;

    public String internalId;

    public String externalId;

    public StockItem() {
    }

    public StockItem(Long aId, Long aStockMovementId, Integer aLength, Integer aDiameter, Integer aCount, Double aQuantity, Double aBalance, Long aMovementItemId, String aSpeciesCode, String aInternalId, String aExternalId) {
        id = aId;
        stockMovementId = aStockMovementId;
        length = aLength;
        diameter = aDiameter;
        count = aCount;
        quantity = aQuantity;
        balance = aBalance;
        movementItemId = aMovementItemId;
        speciesCode = aSpeciesCode;
        internalId = aInternalId;
        externalId = aExternalId;
    }

    /**
     * Species code followed by diameter, as summary rows are keyed (code + count).
     */
    public String getKey() {
        return speciesCode + diameter;
    }

}
