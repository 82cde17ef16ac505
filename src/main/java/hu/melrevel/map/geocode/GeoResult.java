/*
 * Plain holder of one named place; boxed Doubles allow missing coordinates.
 */
package hu.melrevel.map.geocode;

/** Geocoding result */
public class GeoResult {
    public String name;
    public Double latitude, longitude;
}
