package hu.melrevel.eta.model;

/**
 * Mutable BEFOGLALOEGYS row; numbers are boxed, so null means not set.
 */
public class EnclosingUnit {

    public Long id;

    public Long storageLocationId;

    public String type;

    public String identifier;

    public Double xCoord;

    public Double yCoord;

    public Integer modified;

    public String uniqueCode;

    public Integer state;

    /**
     * Lowest state of the unit's movements, 1000 when it has none; only the ten-argument
     * constructor sets it.
     */
    public Integer status;

    public EnclosingUnit() {
    }

    public EnclosingUnit(Long aId, Long aStorageLocationId, String aType, String aIdentifier, Double aXCoord, Double aYCoord, Integer aModified, String aUniqueCode, Integer aState) {
        id = aId;
        storageLocationId = aStorageLocationId;
        type = aType;
        identifier = aIdentifier;
        xCoord = aXCoord;
        yCoord = aYCoord;
        modified = aModified;
        uniqueCode = aUniqueCode;
        state = aState;
    }

    /**
     * Same as the constructor above, plus the lowest movement state before aState.
     */
    public EnclosingUnit(Long aId, Long aStorageLocationId, String aType, String aIdentifier, Double aXCoord, Double aYCoord, Integer aModified, String aUniqueCode, Integer aStatus, Integer aState) {
        this(aId, aStorageLocationId, aType, aIdentifier, aXCoord, aYCoord, aModified, aUniqueCode, aState);
        status = aStatus;
    }

}
