package com.zerog.ia.installer.util;

/**
 * Stand-in for the installer designer's access paths: a path's $NAME$ parts are the build-time
 * variables.
 */
public class ZGPathManager {
	private static final ZGPathManager instance = new ZGPathManager();

	public static ZGPathManager getInstance() {
		return instance;
	}

	public String getSubstitutedFilePath(String path) {
		return BuildTimeVariableManager.getInstance().substitute(path);
	}
}
