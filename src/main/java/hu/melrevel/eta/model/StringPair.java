/*
 * Mutable key and value strings, both null until assigned.
 */
package hu.melrevel.eta.model;

public class StringPair {

    public String key;

    public String value;

}
