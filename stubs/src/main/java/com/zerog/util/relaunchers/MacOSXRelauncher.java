package com.zerog.util.relaunchers;

/**
 * Stand-in for the Mac OS X relauncher of the installer runtime: here only the naming of the
 * authentication executables.
 */
public class MacOSXRelauncher {
	/**
	 * The product name with only its letters and digits, or the bundle name when that leaves
	 * nothing.
	 */
	public static String getPreparedProductNameForAuthExes(String productName, String bundleName) {
		String prepared = productName == null ? "" : productName.replaceAll("[^A-Za-z0-9]", "");
		return prepared.length() > 0 ? prepared : bundleName;
	}
}
