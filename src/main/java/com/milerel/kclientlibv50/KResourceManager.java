package com.milerel.kclientlibv50;

import java.io.File;

/** Finds the project's resources (images, fonts) in the project's resource folder. */
public class KResourceManager {
	/** The file of the resource named in the folder resourceContext. */
	public static String resolvePath(String name, String resourceContext) {
		return new File(resourceContext, name).getPath();
	}
}
