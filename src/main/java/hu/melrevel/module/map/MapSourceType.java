/*
 * Lists the map source kinds with a numeric id, a display name and the file extension expected for
 * each; BaseMapActivity matches Layer.type against these constant names.
 */
package hu.melrevel.module.map;

public enum MapSourceType {

    ESZR_WMS           (-1, "ESZR WMS", ""),
    OPENSTREETMAP      (-2, "OpenStreetMap", ""),
    BASE_MBTILES       (0, "MBTiles (alapréteg)", ".mbtiles"),
	OVERLAY_MBTILES    (1, "MBTiles (átlátszó réteg)", ".mbtiles"),
    MAPSFORGE          (2, "Mapsforge", ".n4g"),
    SHAPE              (3, "Shape fájl", ".zip");

	String displayName;
	int typeId;
    String extension;

	MapSourceType(int typeId, String displayName, String extension){
		this.displayName = displayName;
		this.typeId = typeId;
        this.extension = extension;
	}

    public static String getExtensionByName(String name){
        // valueOf needs the constant name; an unknown name throws IllegalArgumentException.
        return MapSourceType.valueOf(name).getExtension();
    }

    public static MapSourceType[] getFileBasedTypes(){
        // Leaves out the two sources with an empty extension, ESZR_WMS and OPENSTREETMAP.
        return new MapSourceType[]{BASE_MBTILES, OVERLAY_MBTILES, MAPSFORGE, SHAPE};
    }

	public String getDisplayName(){
		return this.displayName;
	}
	
	public String getExtension(){
		return this.extension;
	}
}
