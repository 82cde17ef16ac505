/*
 * Holder for a POLYGON row and its points, built by PolygonDao. closed is given and returned as a
 * 0/1 int but kept as a boolean. The setters change only this object.
 */
package hu.melrevel.module.map.model;

import java.util.List;

import org.osmdroid.util.GeoPoint;

public class Polygon {
	long id;
	String name;
	String date;
	int state;
	List<GeoPoint> points;
	boolean closed;
	
	/**
	 * closed must be non-null, because it is unboxed, and only 1 counts as closed.
	 */
	public Polygon(long id, String name, String date, int state, List<GeoPoint> points, Integer closed) {
		this.id = id;
		this.name = name;
		this.date = date;
		this.state = state;
		this.points = points;
		this.closed = closed==1;
	}

	public long getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public String getName() {
		return name;
	}

	public String getDate() {
		return date;
	}

	/**
	 * The stored list itself is returned, so changes to it show in this object.
	 */
	public List<GeoPoint> getPoints() {
		return points;
	}

	public int getClosed() {
		return closed? 1:0;
	}

	public boolean isClosed() {
		return closed;
	}
}
