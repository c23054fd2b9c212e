package com.zerog.common.java.io;

import java.io.File;

/**
 * Stand-in for the installer designer's file utilities.
 */
public class FileUtil {
	public static boolean deleteRecursively(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		return file.delete();
	}
}
