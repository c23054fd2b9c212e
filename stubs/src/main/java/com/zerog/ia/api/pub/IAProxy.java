package com.zerog.ia.api.pub;

import java.util.Properties;

/**
 * Stand-in for the installer runtime's proxy: the installer variables that the host set, and the
 * runtime's services. Here the variables come from a Properties the runner read.
 */
public class IAProxy {
	private final Properties variables;
	private final CustomError customError = new CustomError();

	public IAProxy(Properties variables) {
		this.variables = variables;
	}

	/**
	 * The value of an installer variable or resource, null when it is not set.
	 */
	public String getValue(String name) {
		return variables.getProperty(name);
	}

	/**
	 * The runtime's service of the given type: here only CustomError.
	 */
	public Object getService(Class type) {
		return type == CustomError.class ? customError : null;
	}
}
