package com.zerog.ia.api.pub;

/**
 * Stand-in for the installer runtime's base class of custom code actions. The runtime creates an
 * action after the install or uninstall and calls install or uninstall on it.
 */
public abstract class CustomCodeAction {
	/**
	 * Set by the runtime before it creates an action, for an uninstall too, so that an action can
	 * read it from its field initializers on.
	 */
	protected static InstallerProxy installerProxy;

	public abstract String getInstallStatusMessage();

	public abstract String getUninstallStatusMessage();

	public abstract void install(InstallerProxy installerProxy) throws InstallException;

	public abstract void uninstall(UninstallerProxy uninstallerProxy) throws InstallException;
}
