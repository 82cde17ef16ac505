/*
 * Finds a shapefile by base name under a directory and names its geometry type, returning Point,
 * PolyLine, Polygon or null.
 */
package hu.melrevel.overlay;

import geo.files.geometry.ShpFile;
import geo.shape.ShapeFile;
import hu.melrevel.module.common.FileUtils;

public class ShapeFileType {
	private String dirPath;
	private String baseName;

	public ShapeFileType(String dirPath, String baseName) {
		this.dirPath = dirPath;
		this.baseName = baseName;
	}

	public String getTypeName() {
		String filePath = FileUtils.findFile(this.dirPath, this.baseName + ".shp");
		ShapeFile shapeFile;
		try {
			if (filePath != null) {
				shapeFile = new ShapeFile(new java.io.File(filePath).getParent(), new java.io.File(this.baseName).getName());
				shapeFile.getGeometry();

				// ShpFile flags are static, so each value set here stays in force for every later
				// ShapeFile reader, ShapeLayer's included.
				ShpFile.includeParts = false;
				shapeFile.getGeometry();

				ShpFile.includeHoles = false;
				shapeFile.getGeometry();

				ShpFile.includeBounds = false;
				shapeFile.getGeometry().load();

				switch (shapeFile.getShapeType()) {
					case Point: return "Point";
					case PolyLine: return "PolyLine";
					case Polygon: return "Polygon";
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached when no .shp file is found, when reading throws, or for any other shape type.
		return null;
	}
}
