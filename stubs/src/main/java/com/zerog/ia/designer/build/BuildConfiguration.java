package com.zerog.ia.designer.build;

import java.util.Vector;

import unnamed.ProjectFile;
import unnamed.RelatedProjectSettings;

/**
 * Stand-in for the installer designer's build configuration: the targets built together and the
 * project settings they share.
 */
public class BuildConfiguration {
	private final ProjectFile project;
	private final Vector targets = new Vector();

	public BuildConfiguration(ProjectFile project, BuildTarget target) {
		this.project = project;
		targets.add(target);
	}

	public Vector getBuildTargets() {
		return targets;
	}

	public RelatedProjectSettings getRelatedProjectSettings() {
		return new RelatedProjectSettings(project);
	}
}
