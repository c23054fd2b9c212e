package com.zerog.ia.designer.build;

import unnamed.PlatformType;
import unnamed.ProjectFile;

/**
 * Stand-in for the installer designer's build target: which installers to build for a platform,
 * read from the project file's target.* keys.
 */
public class BuildTarget {
	private final ProjectFile project;

	public BuildTarget(ProjectFile project) {
		this.project = project;
	}

	public PlatformType getPlatformType() {
		return new PlatformType(project);
	}

	public int getType() {
		return project.number("target.type");
	}

	public boolean isBuildNoVM() {
		return project.flag("target.buildNoVM");
	}

	public boolean getBuildNoVM() {
		return isBuildNoVM();
	}

	public boolean isBuildWithVM() {
		return project.flag("target.buildWithVM");
	}

	public boolean getBuildWithVM() {
		return isBuildWithVM();
	}

	/** How the installer without a VM looks for one; 13 leaves it to the Java stub. */
	public int getWithoutVmSearchOption() {
		return project.number("target.withoutVmSearchOption");
	}

	public String getBundledVM() {
		return project.text("target.bundledVM");
	}

	public boolean isVmPackBuild() {
		return project.flag("target.vmPack");
	}
}
