package hu.melrevel.map.geocode;

import java.util.List;

/** Geocoder */
public interface Geocoder {

    /** Returns a list of results for given lat,lon keys */
    public List reverseGeocode(Double aLat, Double aLon);

    /** Returns a list of results for given name */
    public List geocode(String name);
}
