package unnamed;

import java.util.Vector;

/**
 * Stand-in for the installer designer's platform type of a build target (target.platform).
 */
public class PlatformType {
	private final ProjectFile project;

	public PlatformType(ProjectFile project) {
		this.project = project;
	}

	public String getName() {
		return project.text("target.platform", "MacOSX");
	}

	/** The names of the VMs bundled when the target names none. */
	public Vector getDefaultVMList() {
		return project.list("target.defaultVMs");
	}

	public String getBuildLogWebNoVmName() {
		return getName() + "_Web_NoVM_BuildLog.txt";
	}

	public String getBuildLogCdNoVmName() {
		return getName() + "_CD_NoVM_BuildLog.txt";
	}
}
