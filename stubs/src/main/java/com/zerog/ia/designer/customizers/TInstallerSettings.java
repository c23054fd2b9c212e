package com.zerog.ia.designer.customizers;

/**
 * Stand-in for the installer designer's installer settings: the features it offers.
 */
public class TInstallerSettings {
	public static final boolean ENABLE_REMOTE_DEBUG = true;
}
