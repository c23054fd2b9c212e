package com.zerog.ia.api.pub;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the installer runtime's part in running custom code actions, no more: it reads the
 * installer variables from a .properties file, makes the proxy, sets it where the actions read it,
 * creates the named action and calls install or uninstall on it.
 *
 * Usage: InstallerRuntime install|uninstall ACTION_CLASS VARIABLES.properties
 */
public class InstallerRuntime {
	public static void main(String[] args) throws Exception {
		Properties variables = new Properties();
		InputStream in = new FileInputStream(args[2]);
		try {
			variables.load(in);
		} finally {
			in.close();
		}
		run(args[0], args[1], variables);
	}

	public static void run(String mode, String actionClass, Properties variables) throws Exception {
		CustomCodeAction.installerProxy = new InstallerProxy(variables);
		CustomCodeAction action = (CustomCodeAction) Class.forName(actionClass).getDeclaredConstructor().newInstance();
		if ("install".equals(mode)) {
			action.install(CustomCodeAction.installerProxy);
		} else {
			action.uninstall(new UninstallerProxy(variables));
		}
	}
}
