package unnamed;

import com.zerog.ia.installer.Installer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

/**
 * Stand-in for the installer designer's build engine services. What the engine would make from
 * the project (the installer data with Execute.zip, the media's resource zips, IAClasses.zip, the
 * manifests) it takes from the project's folder: InstallerData/, IAClasses.zip, manifests/, and
 * the bundled VMs from vms/NAME/.
 */
public class BuildBackEnd {
	private final ProjectFile project;
	private final File tempDir;
	private boolean buildRunning = true;

	public BuildBackEnd(ProjectFile project) throws IOException {
		this.project = project;
		tempDir = Files.createTempDirectory("build").toFile();
	}

	public BuildSettings getBuildSettings() {
		return new BuildSettings(project);
	}

	public Installer getInstaller() {
		return new Installer(project);
	}

	public String getProjectPath() {
		return project.getFile().getPath();
	}

	public boolean isDebugBuild() {
		return project.flag("build.debug");
	}

	/** False once an error was reported. */
	public boolean isBuildRunning() {
		return buildRunning;
	}

	public File getTempDir() {
		return tempDir;
	}

	public File getManifestDir() {
		return new File(project.getDir(), "manifests");
	}

	public File getIAClassesZip() {
		return new File(project.getDir(), "IAClasses.zip");
	}

	public BuildFile getWebExecuteZip() throws IOException {
		return installerData("web");
	}

	public BuildFile getCdExecuteZip() throws IOException {
		return installerData("cd");
	}

	/** The installer data of a build kind, made once into the temp folder. */
	private BuildFile installerData(String kind) throws IOException {
		File source = new File(project.getDir(), "InstallerData");
		File copy = new File(tempDir, kind);
		if (!copy.exists()) {
			for (Path from : (Iterable<Path>) Files.walk(source.toPath())::iterator) {
				Files.copy(from, copy.toPath().resolve(source.toPath().relativize(from).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return new BuildFile(copy, "Execute.zip");
	}

	public File getResourceZip(File executeZip, int medium) {
		return new File(executeZip.getParentFile(), MediaPaths.getMediaFolder(medium) + "Resource" + medium + ".zip");
	}

	public File getMediaIdFile(File executeZip, int medium) {
		return new File(executeZip.getParentFile(), MediaPaths.getMediaFolder(medium) + "MediaId.properties");
	}

	/**
	 * The folder of the VM that the target names, else of the first default one; null when none
	 * is named.
	 */
	public File resolveBundledVm(String name, Vector defaultVMs, String platform) throws BuildException {
		if ((name == null || name.length() == 0) && !defaultVMs.isEmpty()) {
			name = (String) defaultVMs.firstElement();
		}
		if (name == null || name.length() == 0) {
			return null;
		}
		File vm = new File(project.getDir(), "vms" + File.separator + name);
		if (!vm.isDirectory()) {
			throw new BuildException("No " + platform + " VM " + name + " at " + vm);
		}
		return vm;
	}

	/** The VM's resource in its folder location, or null without a VM. */
	public InputStream openVmResource(File vm, String location, String resource, Object progress) throws IOException {
		return vm == null ? null : new FileInputStream(new File(location, resource));
	}

	public File getVmPackDir() {
		return new File(project.getDir(), "vmpacks");
	}

	/** Adds the VM pack's files to the installer data folder. */
	public void mergeVmPack(File installerDataDir, BuildFile executeZip, File vmPack) throws IOException {
		for (File file : vmPack.listFiles()) {
			Files.copy(file.toPath(), new File(installerDataDir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public void makeDirectories(File dir) throws IOException {
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot make " + dir);
		}
	}

	public void reportIOError(IOException e, String message) {
		report(message, e);
	}

	public void reportException(Exception e, String message) {
		report(message, e);
	}

	public void reportError(Error e, String message, int code) {
		report(message + " (" + code + ")", e);
	}

	private void report(String message, Throwable t) {
		buildRunning = false;
		System.err.println("BUILD ERROR: " + message + ": " + t);
	}
}
