/*
 * Mutable pair of a code and its text, null until assigned.
 */
package hu.melrevel.eta.model;

public class NamedText {

	public String code;

	public String text;

	public NamedText() {
	}

}
