package unnamed;

import java.util.Vector;

/**
 * Stand-in for the installer designer's project-wide build settings (locales).
 */
public class RelatedProjectSettings {
	private final ProjectFile project;

	public RelatedProjectSettings(ProjectFile project) {
		this.project = project;
	}

	public Vector getLocalesToBuild() {
		return project.list("locales");
	}
}
