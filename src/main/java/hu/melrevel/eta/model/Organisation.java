package hu.melrevel.eta.model;

/**
 * Mutable ORGANISATION row; level is boxed and may be null.
 */
public class Organisation {

    public String code;

    public String name;

    public Integer level;

    public Organisation() {
    }

    public Organisation(String aCode, String aName, int aLevel) {
        code = aCode;
        name = aName;
        level = aLevel;
    }

}
