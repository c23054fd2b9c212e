package com.zerog.ia.api.pub;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the installer runtime's proxy handed to an action's install.
 */
public class InstallerProxy extends IAProxy {
	private static final Pattern VARIABLE = Pattern.compile("\\$([^$\\s]+)\\$");

	public InstallerProxy(Properties variables) {
		super(variables);
	}

	/**
	 * Replaces each $NAME$ by the value of the variable NAME. Unknown names stay as written.
	 */
	public String substitute(String text) {
		Matcher m = VARIABLE.matcher(text);
		StringBuffer result = new StringBuffer();
		while (m.find()) {
			String value = getValue(m.group(1));
			m.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(result);
		return result.toString();
	}
}
