package com.zerog.ia.installer;

import com.zerog.ia.installer.util.InstallFrameConfigurator;

import unnamed.InstallerInfoData;
import unnamed.ProjectFile;

/**
 * Stand-in for the installer designer's model of the installer, read from the project file's
 * installer.* keys.
 */
public class Installer {
	private final ProjectFile project;

	public Installer(ProjectFile project) {
		this.project = project;
	}

	public static String getIACopyright() {
		return "Copyright (c) the installer designer's makers";
	}

	public InstallerInfoData getInstallerInfoData() {
		return new InstallerInfoData(project);
	}

	public InstallFrameConfigurator getInstallFrameConfigurator() {
		return new InstallFrameConfigurator(project);
	}

	public boolean isOldStyleInstallersEnabled() {
		return project.flag("installer.oldStyle");
	}

	public String getPanelImagePath() {
		return project.path("installer.panelImagePath");
	}

	public String getPanelImageName() {
		return project.text("installer.panelImageName");
	}

	public boolean isCodeSignOnMacEnabled() {
		return project.flag("installer.codeSign");
	}

	/** The PKCS#12 keystore that signs the bundles. */
	public String getPkcs12Certificate() {
		return project.path("installer.codeSign.pkcs12");
	}

	public String getKeystorePassword() {
		return project.text("installer.codeSign.password");
	}

	public boolean getLogEnabled() {
		return project.flag("installer.log");
	}

	public boolean getStdErrEnabled() {
		return project.flag("installer.stderr");
	}
}
