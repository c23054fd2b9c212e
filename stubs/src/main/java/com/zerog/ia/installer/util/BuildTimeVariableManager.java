package com.zerog.ia.installer.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the installer designer's build-time variables: $NAME$ is the Java system property
 * NAME, else the environment variable NAME. Unknown names stay as written.
 */
public class BuildTimeVariableManager {
	private static final BuildTimeVariableManager instance = new BuildTimeVariableManager();
	private static final Pattern VARIABLE = Pattern.compile("\\$([^$\\s]+)\\$");

	public static BuildTimeVariableManager getInstance() {
		return instance;
	}

	public String substitute(String text) {
		Matcher m = VARIABLE.matcher(text);
		StringBuffer result = new StringBuffer();
		while (m.find()) {
			String value = System.getProperty(m.group(1), System.getenv(m.group(1)));
			m.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(result);
		return result.toString();
	}
}
