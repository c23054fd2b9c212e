package com.zerog.ia.api.pub;

import com.zerog.util.ZGUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the installer runtime's part in running custom code actions, no more: it reads the
 * installer variables from a .properties file, makes the proxy, sets it where the actions read it,
 * creates the named action and calls install or uninstall on it.
 *
 * Asked for the magic folders, it creates them as the runtime does and prints each one's variable
 * name and path, optionally running pure or authenticated (the platform comes from os.name).
 *
 * Usage: InstallerRuntime install|uninstall ACTION_CLASS VARIABLES.properties
 *        InstallerRuntime folders [pure] [authenticated]
 */
public class InstallerRuntime {
	private static final String[] MAGIC_FOLDERS = {"DesktopMF", "PreferencesMF", "MacOSXDockMF"};

	public static void main(String[] args) throws Exception {
		if ("folders".equals(args[0])) {
			List<String> modes = Arrays.asList(args);
			ZGUtil.runningPure = modes.contains("pure");
			ZGUtil.runningAuthenticated = modes.contains("authenticated");
			for (String name : MAGIC_FOLDERS) {
				Object folder = Class.forName("com.zerog.ia.installer.util.magicfolders." + name).getDeclaredConstructor().newInstance();
				System.out.println(folder.getClass().getMethod("getVariableName").invoke(folder) + " = " + folder.getClass().getMethod("getPath").invoke(folder));
			}
			return;
		}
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
