/*
 * Mutable holder of a code, a name and a nullable amount.
 */
package hu.melrevel.eta.model;

public class Measurement {

    public String code;

    public String name;

    public Double amount;

    public Measurement() {
    }

}
