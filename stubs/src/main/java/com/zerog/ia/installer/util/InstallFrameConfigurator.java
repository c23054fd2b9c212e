package com.zerog.ia.installer.util;

import unnamed.ProjectFile;

/**
 * Stand-in for the installer designer's look of the installer window: its background and panel
 * images, read from the project file's frame.* keys.
 */
public class InstallFrameConfigurator {
	private final ProjectFile project;

	public InstallFrameConfigurator(ProjectFile project) {
		this.project = project;
	}

	public boolean getUseBackgroundImage() {
		return project.flag("frame.backgroundImage");
	}

	public String getBackgroundImagePath() {
		return project.path("frame.backgroundImagePath");
	}

	public String getBackgroundImageName() {
		return project.text("frame.backgroundImageName");
	}

	public boolean getFitBackgroundImageHorizontally() {
		return project.flag("frame.fitHorizontally");
	}

	public boolean getFitBackgroundImageVertically() {
		return project.flag("frame.fitVertically");
	}

	/** 1 shows the installer's panel image, 2 a label background image. */
	public int getDecorationType() {
		return project.number("frame.decorationType");
	}

	public boolean getUseLabelBackgroundImage() {
		return project.flag("frame.labelBackgroundImage");
	}

	public String getLabelBackgroundImagePath() {
		return project.path("frame.labelBackgroundImagePath");
	}

	public String getLabelBackgroundImageName() {
		return project.text("frame.labelBackgroundImageName");
	}
}
