/*
 * Holds a code, a name and a weight; the constructor takes the code before the name, the reverse
 * of the field order.
 */
package hu.melrevel.eta.model;

public class Coordinate {

    public String name;

    public String code;

    public double weight;

    public Coordinate(String aCode, String aName, double aWeight) {
        name = aName;
        code = aCode;
        weight = aWeight;
    }

}
