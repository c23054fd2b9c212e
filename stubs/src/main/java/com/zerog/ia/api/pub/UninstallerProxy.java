package com.zerog.ia.api.pub;

import java.util.Properties;

/**
 * Stand-in for the installer runtime's proxy handed to an action's uninstall.
 */
public class UninstallerProxy extends IAProxy {
	public UninstallerProxy(Properties variables) {
		super(variables);
	}
}
