/*
 * Enumerates where a layer comes from, each value holding a text label.
 */
package hu.melrevel.module.map;

public enum LayerOrigin {
	DEFAULT("Alapértelmezett"),
	LOCAL("Helyi"),
	REMOTE("Távoli");
	
	String label;
	private LayerOrigin(String label){
		this.label = label;
	}
}
