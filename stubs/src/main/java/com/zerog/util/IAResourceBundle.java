package com.zerog.util;

/**
 * Stand-in for the installer designer's texts, which are not in these files: a text is its key.
 */
public class IAResourceBundle {
	public static String getValue(String key) {
		return key;
	}
}
