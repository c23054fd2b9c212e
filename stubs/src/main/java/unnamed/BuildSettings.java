package unnamed;

/**
 * Stand-in for the installer designer's build settings, read from the project file's build.*
 * keys. Arguments and the debugger address are empty when unset; heap sizes and redirects null.
 */
public class BuildSettings {
	private final ProjectFile project;

	public BuildSettings(ProjectFile project) {
		this.project = project;
	}

	public boolean getWantAuthenticationMacOSX() {
		return project.flag("build.authentication");
	}

	public boolean getWantAuthenticationMacOSXShowGUI() {
		return project.flag("build.authentication.showGUI");
	}

	public String getStderrRedirect() {
		return project.text("build.stderrRedirect");
	}

	public String getStdoutRedirect() {
		return project.text("build.stdoutRedirect");
	}

	public String getMinHeapSize() {
		return project.text("build.minHeap");
	}

	public String getMaxHeapSize() {
		return project.text("build.maxHeap");
	}

	public String getMacOSXPlatformVMVersion() {
		return project.text("build.jvmVersion");
	}

	public String getOptionalInstallerArguments() {
		return project.text("build.installerArguments", "");
	}

	public String getInstallerRemoteDebugger() {
		return project.text("build.remoteDebugger", "");
	}
}
