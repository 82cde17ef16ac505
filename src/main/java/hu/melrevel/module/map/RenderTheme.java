/*
 * Pairs each render theme with a numeric id, a label for display and the relative path of its XML
 * theme file.
 */
package hu.melrevel.module.map;

public enum RenderTheme {
	OPENSTREETMAP(0,"OpenStreetMap", "renderthemes/openstreetmap.xml"),
	MELREVEL(1, "Sylvan", "renderthemes/melrevel.xml");

	String label;
	String themePath;
	int themeId;
	
	RenderTheme(int themeId, String label, String themePath){
		this.label = label;
		this.themePath = themePath;
		this.themeId = themeId;
	}
	
	/**
	 * valueOf needs the constant name, e.g. "MELREVEL", not the label. An unknown name throws
	 * IllegalArgumentException.
	 */
	public static String getThemePathByName(String name){
			return RenderTheme.valueOf(name).getThemePath();
	}
	public static int getIdByName(String name){
		// Same name rule as getThemePathByName; gives 0 for OPENSTREETMAP and 1 for MELREVEL.
		return RenderTheme.valueOf(name).getId();
}

	public String getLabel(){
		return this.label;
	}
	
	public String getThemePath(){
		return this.themePath;
	}
	
	public int getId(){
		return this.themeId;
	}
}
