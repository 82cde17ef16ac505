package hu.melrevel.module.map.service;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.osmdroid.util.GeoPoint;

/**
 * Service that calculates length, area, perimeter and performs point in polygon operation using a list of supplied points.
 */
public class GeoMeasure {

    /**
     * Calculate length of polygon (based on vertices).
     * @param points list of vertices
     * @return length in metres
     */
    public static double pathLength(List<GeoPoint> points) {
        // With an empty or single-point list no segment exists and the length stays 0.
        double result = 0;
        if (points.size() > 1) {
            GeoPoint prev = points.get(0);
            int i = 1;
            while (i < points.size()) {
                GeoPoint current = points.get(i);
                result += distance(prev, current);
                prev = current;
                i++;
            }
        }
        return result;
    }

    /**
     * Distance of two geocoded points.
     * @param pointA first point
     * @param pointB second point
     * @return distance between the points in metres
     */
    public static double distance(GeoPoint pointA, GeoPoint pointB) {
        // Haversine formula on a sphere of radius 6371 km. dLat and dLon are the latitude and
        // longitude differences in radians, and haversine is the haversine term. Example: two points 1
        // degree of latitude apart give about 111195 m.
        int R = 6371000; //metres
        double dLat = Math.toRadians(pointB.getLatitude() - pointA.getLatitude());
        double dLon = Math.toRadians(pointB.getLongitude() - pointA.getLongitude());
        double haversine = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(pointA.getLatitude()))
                * Math.cos(Math.toRadians(pointB.getLatitude())) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * R * Math.asin(Math.sqrt(haversine));
    }

    /**
     * Check if a point is inside polygon using ray-casting algorithm.
     * @param x X coordinate
     * @param y Y coordinate
     * @param vertices list of polygon vertices
     * @return true if test point is inside vertices
     */
    public static boolean isPointInPolygon(double x, double y, List<GeoPoint> vertices) {

        // Fewer than three vertices, or a point outside the bounding box, returns false without
        // ray casting. x is compared with latitudes and y with longitudes, matching the order
        // bounds() returns.
        if (vertices.size() > 2 && isInsideBounds(bounds(vertices), x, y)) {

            double xNew,yNew;
            double xOld,yOld;
            double xMin,xMax;
            double xStart,yStart,yEnd;
            int crossings = 0;

            // Starting from the last vertex makes the first edge the closing one, so the list need
            // not repeat its first vertex.
            xOld = vertices.get(vertices.size() - 1).getLatitude();
            yOld = vertices.get(vertices.size() - 1).getLongitude();

            for(int i = 0; i < vertices.size(); i++) {
                xNew = vertices.get(i).getLatitude();
                yNew = vertices.get(i).getLongitude();
                // edges parallel to the ray are skipped
                if (yNew != yOld) {
                    if (xNew < xOld) {
                        xMin = xNew;
                        xMax = xOld;
                    } else {
                        xMin = xOld;
                        xMax = xNew;
                    }
                    // the edge is measured from its end with the smaller Y
                    if (yNew < yOld) {
                        xStart = xNew;
                        yStart = yNew;
                        yEnd = yOld;
                    } else {
                        xStart = xOld;
                        yStart = yOld;
                        yEnd = yNew;
                    }
                    // The half-open range [yStart, yEnd) makes a ray through a vertex shared by
                    // two edges count only once.
                    if (x < xMax && y >= yStart && y < yEnd) {
                        // (y - yStart) / (yOld - yNew) * (xOld - xNew) is the edge's x offset from
                        // xStart at height y. The crossing counts when the edge lies beyond x
                        // there, or beyond x entirely.
                        if (x < xMin || x - xStart < (y - yStart) / (yOld - yNew) * (xOld - xNew)) {
                            crossings++;
                        }
                    }
                }
                xOld = xNew;
                yOld = yNew;
            }
            // An odd number of crossings means the point is inside.
            return crossings % 2 != 0;
        }
        return false;
    }

    /**
     * Checks the feasibility of a test point within the boundaries.
     * @param bounds boundary parameters
     * @param x X coordinate
     * @param y Y coordinate
     * @return true if point within bounds
     */
    public static boolean isInsideBounds(double[] bounds, double x, double y) {
        // bounds is {min x, max x, min y, max y}, and all four edges count as inside.
        return bounds[0] <= x && x <= bounds[1] && bounds[2] <= y && y <= bounds[3];
    }

    /**
     * Calculate perimeter of a polygon.
     * @param points list of vertices
     * @return perimeter of polygon in metres
     */
    public static double perimeter(List<GeoPoint> points) {
        // Works on a copy so the caller's list is untouched. Appending the first point adds the
        // closing edge, and a single point still gives 0.
        List<GeoPoint> copy = new LinkedList<>();
        copy.addAll(points);
        if (copy.size() > 1) {
            copy.add(copy.get(0));
        }

        return pathLength(copy);
    }

    /**
     * Check if a point is inside any polygon from a list of polygon vertices.
     * @param x X coordinate
     * @param y Y coordinate
     * @param polygons vertices of polygons
     * @return true if the point is within the polygons
     */
    public static boolean isPointInAnyPolygon(double x, double y, List<ArrayList<GeoPoint>> polygons) {
        for (List<GeoPoint> polygon : polygons) {
            if (isPointInPolygon(x, y, polygon)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calculate approximate polygon surface area in square metres.
     * @param points list of vertices
     * @return area of polygon in square metres
     */
    public static double area(List<GeoPoint> points) {
        double area = 0;

        List<GeoPoint> copy = new LinkedList<>();
        copy.addAll(points);
        if (copy.size() > 0) {
            copy.add(copy.get(0));
        }

        GeoPoint pt1 = copy.isEmpty() ? null : copy.get(0);
        // The centroid only serves as the local origin of the projection. It includes the repeated
        // first vertex, which shifts the origin but not the shoelace sum.
        double[] center = centroid(copy);
        double centerX = center[0];
        double centerY = center[1];

        // At i = 0, pt1 and pt2 are the same point and add 0; the rest pairs consecutive vertices
        // around the closed ring.
        for (int i = 0; i < copy.size(); i++) {
            GeoPoint pt2 = copy.get(i);

            // Local equirectangular projection. 111319.49079327358 m per degree is 2π·6378137/360,
            // scaled by the cosine of the centroid latitude for longitude. Math.toRadians(6378137)
            // gives the same metres per degree for latitude.
            double x1 = (pt1.getLongitude() - centerX) * 111319.49079327358 * Math.cos((Math.PI * centerY) / 180);
            double y1 = (pt1.getLatitude() - centerY) * Math.toRadians(6378137);

            double x2 = (pt2.getLongitude() - centerX) * 111319.49079327358 * Math.cos((Math.PI * centerY) / 180);
            double y2 = (pt2.getLatitude() - centerY) * Math.toRadians(6378137);

            area += (x1 * y2) - (y1 * x2);

            pt1 = pt2;
        }

        // The absolute value makes the result independent of winding direction.
        area = Math.abs(area) * 0.5;
        return area;
    }

    /**
     * Calculate center of polygon shape.
     * @param points list of vertices
     * @return coordinates of center
     */
    public static double[] centroid(List<GeoPoint> points) {
        double x = 0;
        double y = 0;
        for (GeoPoint point : points) {
            x += point.getLongitude();
            y += point.getLatitude();
        }
        // Order is {mean longitude, mean latitude}, the reverse of the axes in bounds(). An empty
        // list gives NaN.
        return new double[]{x / points.size(), y / points.size()};
    }

    /**
     * Determine footprint of polygon (bounding box).
     * @param points list of vertices
     * @return parameters of bounding box
     */
    public static double[] bounds(List<GeoPoint> points) {
        // The Integer sentinels lie far outside coordinate ranges, so the first point replaces
        // them; an empty list returns them unchanged. The result is {min lat, max lat, min long,
        // max long}.
        double southLat = Integer.MAX_VALUE;
        double westLong = Integer.MAX_VALUE;
        double northLat = Integer.MIN_VALUE;
        double eastLong = Integer.MIN_VALUE;

        for (int i = 0; i < points.size(); i++) {
            southLat = Math.min(southLat, points.get(i).getLatitude());
            westLong = Math.min(westLong, points.get(i).getLongitude());
            northLat = Math.max(northLat, points.get(i).getLatitude());
            eastLong = Math.max(eastLong, points.get(i).getLongitude());
        }

        return new double[]{southLat, northLat, westLong, eastLong};
    }
}
