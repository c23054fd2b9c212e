package unnamed;

import com.zerog.common.java.io.FileUtil;
import com.zerog.ia.designer.build.BuildTarget;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Stand-in for the installer designer's base of the platform builders: the build's lifecycle,
 * which calls the platform's own steps, and where its inputs and outputs lie. Web installers go
 * to OUTPUT/web, CD installers to OUTPUT/cd; the designer's launcher and authenticator binaries
 * come from the project's resources/launcher and resources/authenticator.
 */
public abstract class PlatformInstallerBuilder {
	private final BuildTarget target;
	private final String locale;
	private final BuildBackEnd backEnd;
	private final BuildFile outputDir;
	private BuildFile webInstallerZip;
	private BuildFile cdInstallerZip;
	private File bundledVm;

	public PlatformInstallerBuilder(BuildTarget target, String locale, BuildBackEnd backEnd, BuildFile outputDir) {
		this.target = target;
		this.locale = locale;
		this.backEnd = backEnd;
		this.outputDir = outputDir;
	}

	public abstract void onBuildStart();

	public abstract void createMacInstaller() throws IOException;

	public abstract void createAuthenticatorInstaller() throws IOException, BuildException;

	public abstract boolean isRelaunchRequired();

	public abstract void setRelaunchRequired(boolean relaunchRequired);

	public abstract void prepareInstallerData() throws IOException;

	public abstract void build(boolean withVM) throws IOException, BuildException;

	public abstract void prepareCdInstallerData() throws IOException;

	public abstract void buildCdInstaller(boolean mergeAll, boolean includePDFs) throws IOException;

	/** Makes the folders of the web build. */
	public void bindResources() throws IOException, BuildException {
		backEnd.makeDirectories(getWebBuildDir());
	}

	/** Makes the folders of the CD build. */
	public void bindCdResources() throws IOException, BuildException {
		backEnd.makeDirectories(getCdBuildDir());
	}

	public void initializeBuild() throws IOException {
		onBuildStart();
		backEnd.makeDirectories(getWebBuildDir());
	}

	/** The web installers that the target asks for: without a VM, then with one. */
	public void buildWebInstallers(boolean mostLocales) throws IOException, BuildException {
		prepareInstallerData();
		bindResources();
		if (target.isBuildNoVM()) {
			build(false);
		}
		if (target.isBuildWithVM()) {
			build(true);
		}
	}

	public void initializeCdBuild() throws IOException {
		backEnd.makeDirectories(getCdBuildDir());
	}

	public void buildCdInstallers(boolean mostLocales) throws IOException, BuildException {
		prepareCdInstallerData();
		bindCdResources();
		buildCdInstaller(false, false);
	}

	/** Removes the build's temporary files. */
	public void completeBuild() {
		FileUtil.deleteRecursively(backEnd.getTempDir());
	}

	public BuildTarget getTarget() {
		return target;
	}

	public BuildBackEnd getBackEnd() {
		return backEnd;
	}

	public String getPlatformName() {
		return target.getPlatformType().getName();
	}

	/** The installer's name, which names its bundle and installer files. */
	public String getBundleName() {
		return backEnd.getInstaller().getInstallerInfoData().getInstallerName();
	}

	public String getBuildLocation() {
		return outputDir.getPath();
	}

	public BuildFile getWebBuildDir() {
		return new BuildFile(outputDir, "web");
	}

	public BuildFile getCdBuildDir() {
		return new BuildFile(outputDir, "cd");
	}

	public BuildFile getWebInstallerFile() {
		return new BuildFile(getWebBuildDir(), getBundleName() + ".zip");
	}

	public BuildFile getWebInstallerWithVmFile() {
		return new BuildFile(getWebBuildDir(), getBundleName() + "_withVM.zip");
	}

	public BuildFile getCdAppBundle() {
		return new BuildFile(getCdBuildDir(), getBundleName() + ".app");
	}

	public String getTempDirPath() {
		return backEnd.getTempDir().getPath();
	}

	public File getLauncherResourcesDir() {
		return new File(new File(backEnd.getProjectPath()).getParentFile(), "resources" + File.separator + "launcher");
	}

	public File getAuthenticatorResourcesDir() {
		return new File(new File(backEnd.getProjectPath()).getParentFile(), "resources" + File.separator + "authenticator");
	}

	public BuildFile getWebInstallerZip() {
		return webInstallerZip;
	}

	public void setWebInstallerZip(BuildFile webInstallerZip) {
		this.webInstallerZip = webInstallerZip;
	}

	public BuildFile getCdInstallerZip() {
		return cdInstallerZip;
	}

	public void setCdInstallerZip(BuildFile cdInstallerZip) {
		this.cdInstallerZip = cdInstallerZip;
	}

	public File getBundledVm() {
		return bundledVm;
	}

	public void setBundledVm(File bundledVm) {
		this.bundledVm = bundledVm;
	}

	/** Where the bundled VM's resources lie: its folder. */
	public String getVmResourceLocation() {
		return bundledVm == null ? null : bundledVm.getPath();
	}

	public boolean isVmPackBuild() {
		return target.isVmPackBuild();
	}

	public void logBundledVm(String name, int level) {
		System.out.println("Bundled VM " + name + " into the " + locale + " " + getPlatformName() + " installer.");
	}

	public void logError(String message) {
		System.err.println(message);
	}

	/** Writes the build log NAME into the location: the status and the project built. */
	public void writeBuildLog(String name, String location, String status, String projectPath) {
		new File(location).mkdirs();
		try {
			Writer log = new FileWriter(new File(location, name));
			try {
				log.write(status + System.lineSeparator() + projectPath + System.lineSeparator());
			} finally {
				log.close();
			}
		} catch (IOException e) {
			logError("Cannot write the build log " + name + ": " + e);
		}
	}
}
