package com.adobe.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * Runs system commands for the installer actions.
 */
public class Executes {
	/**
	 * Runs the command, split at white space, and waits for it. With returnOutput true, all that it
	 * printed is returned; with false its output goes to the console and "" is returned.
	 */
	public static String exec(String command, boolean returnOutput) {
		StringTokenizer tokens = new StringTokenizer(command);
		String[] commandArray = new String[tokens.countTokens()];
		for (int i = 0; i < commandArray.length; i++) {
			commandArray[i] = tokens.nextToken();
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			ProcessBuilder builder = new ProcessBuilder(commandArray).redirectErrorStream(true);
			if (!returnOutput) {
				builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
			}
			Process process = builder.start();
			InputStream in = process.getInputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				output.write(buf, 0, len);
			}
			process.waitFor();
		} catch (Exception e) {
			System.err.println("Error running " + command + ": " + e);
		}
		return output.toString();
	}
}
