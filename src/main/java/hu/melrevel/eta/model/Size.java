/*
 * Holds a label with nullable minimum, maximum and step values.
 */
package hu.melrevel.eta.model;

public class Size {

	public String label;

	public Double minValue;

	public Double maxValue;

	public Double step;

	public Size() {
	}

}
