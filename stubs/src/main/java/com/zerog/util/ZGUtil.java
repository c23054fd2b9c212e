package com.zerog.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the installer runtime's and designer's utilities: the running platform and mode.
 * The platform flags come from os.name and may be set to play another platform.
 */
public class ZGUtil {
	public static boolean WIN32 = System.getProperty("os.name").startsWith("Windows");
	public static boolean MACOS = System.getProperty("os.name").startsWith("Mac");
	public static boolean MACOSX = System.getProperty("os.name").startsWith("Mac OS X");
	public static boolean UNIX = !WIN32 && !MACOS;
	/** Whether the installer runs in pure Java mode, without native code. */
	public static boolean runningPure;
	/** Whether the installer was relaunched by the Mac OS X authenticator. */
	public static boolean runningAuthenticated;

	public static boolean getRunningPure() {
		return runningPure;
	}

	public static boolean isRunningAuthenticated() {
		return runningAuthenticated;
	}

	/**
	 * The path of a zip entry: the two parts joined (either may be null), with forward slashes,
	 * no doubled ones and no leading one.
	 */
	public static String makeZipArchivePath(String path, String name, boolean isDefault) {
		String joined = path == null ? name : name == null ? path : path + "/" + name;
		if (joined == null) {
			return null;
		}
		return joined.replace('\\', '/').replaceAll("/{2,}", "/").replaceFirst("^/", "");
	}

	public static String makeZipArchivePath(String path, String name) {
		return makeZipArchivePath(path, name, true);
	}

	/** The file NAME in the folder PATH. */
	public static String makeFileSourcePath(String path, String name) {
		return path + "/" + name;
	}

	public static InputStream getInputStream(String path) throws IOException {
		return new FileInputStream(path);
	}

	/** The designer keeps some project values encoded; here they are kept as given. */
	public static String decodeDataViaDecoder(String data) {
		return data;
	}
}
