package com.zerog.util;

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
}
