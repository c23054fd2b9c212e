/*
 * Builds the macOS installers for one build target: a web installer, which is a zip archive
 * holding a .app bundle, and a CD installer, which is a .app directory tree written to disk. Both
 * paths lay out the same bundle: Contents/Info.plist, PkgInfo, a launcher under Contents/MacOS,
 * and a Resources/Java payload of Execute.zip, IAClasses.zip and installscript.zip. When the
 * authentication setting is on, that bundle is nested inside an outer authenticator bundle under
 * Contents/Resources. Info.plist text comes from fillInfoPlist, whose authenticator and cd flags
 * choose the keys. The withVm field, set by build, decides the output archive, the launcher binary
 * and whether jre.zip is added. When code signing is on, the web archive is extracted, signed and
 * zipped again, and the CD bundle is signed in place.
 */
package unnamed;

import com.zerog.common.java.io.FileUtil;
import com.zerog.ia.designer.build.BuildConfiguration;
import com.zerog.ia.designer.build.BuildTarget;
import com.zerog.ia.designer.customizers.TInstallerSettings;
import com.zerog.ia.installer.Installer;
import com.zerog.ia.installer.actions.CopyFile;
import com.zerog.ia.installer.util.BuildTimeVariableManager;
import com.zerog.ia.installer.util.IAStatement;
import com.zerog.ia.installer.util.InstallFrameConfigurator;
import com.zerog.ia.installer.util.ZGPathManager;
import com.zerog.util.IAResourceBundle;
import com.zerog.util.ZGUtil;
import com.zerog.util.relaunchers.MacOSXRelauncher;
import com.zerog.util.zip.ZipCreator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The overridden hooks below are this builder's entry points. createMacInstaller and
 * createAuthenticatorInstaller run the inherited buildWebInstallers and buildCdInstallers, which
 * reach build and buildCdInstaller here.
 */
public class MacOSXInstallerBuilder extends PlatformInstallerBuilder {
	/**
	 * Used as the bundle version in every Info.plist that is not for the authenticator. It is read
	 * once, when the class is initialised.
	 */
	public static final String	bundleVersion								= ProductVersionInfo.getVersion();
	/**
	 * Becomes the Get Info string of the authenticator bundle's Info.plist.
	 */
	public static final String	authenticatorDescription					= "InstallAnywhere Authenticator, a part of " + ProductVersionInfo.getProductName() + ", " + Installer.getIACopyright();
	public static final String	testShortVersion							= ProductVersionInfo.getProductName() + " test short version string";
	/**
	 * Copied in as the bundle executable only when the target's without-VM search option is 13 and
	 * withVm is false. Every other case uses macLauncher.
	 */
	private BuildFile				javaStub;
	private BuildFile				macLauncher;
	/**
	 * Supplies the locales to build, which set the .lproj entries, and the full target list that
	 * hasVmTargets scans.
	 */
	private BuildConfiguration	buildConfiguration;
	/**
	 * Only stored and returned here; nothing else in this class reads it.
	 */
	private boolean				relaunchRequired						= false;
	/**
	 * Set to true only by build(true). Because build(false) does not reset it, it stays true for
	 * any later build on the same instance.
	 */
	private boolean				withVm										= false;

	/**
	 * The stub and launcher paths are fixed from the launcher resources directory at construction.
	 * setJavaStub and setMacLauncher can replace them before a build.
	 */
	public MacOSXInstallerBuilder(BuildTarget target, String locale, BuildBackEnd backEnd, BuildFile outputDir, BuildConfiguration buildConfiguration) {
		super(target, locale, backEnd, outputDir);
		this.buildConfiguration = buildConfiguration;
		this.setJavaStub(new BuildFile(getLauncherResourcesDir().getPath(), "JavaApplicationStub"));
		this.setMacLauncher(new BuildFile(getLauncherResourcesDir().getPath(), "InstallAnywhereMacLauncher"));
	}

	@Override
	public void onBuildStart() {
	}

	public BuildFile getJavaStub() {
		return javaStub;
	}

	public void setJavaStub(BuildFile javaStub) {
		this.javaStub = javaStub;
	}

	public BuildFile getMacLauncher() {
		return macLauncher;
	}

	public void setMacLauncher(BuildFile macLauncher) {
		this.macLauncher = macLauncher;
	}

	/**
	 * Builds nothing when authentication is wanted and the search option is not 13. If any
	 * configured target involves a VM it only prints a warning. Otherwise it warns and throws an
	 * IOException, which the catch below turns into a reported failure. In every other case it
	 * runs the full web and CD sequence. A BuildException is not caught here and propagates to the
	 * caller.
	 */
	@Override
	public void createAuthenticatorInstaller() throws IOException, BuildException {
		try {
			if (getBackEnd().getBuildSettings().getWantAuthenticationMacOSX() && getTarget().getWithoutVmSearchOption() != 13) {
				if (hasVmTargets()) {
					System.err.println(IAResourceBundle.getValue("Designer.Customizer.consoleWarning")+": "+IAResourceBundle.getValue("Designer.Build.MacJREAuthentication"));
					BuildStatus.warningIssued = true;
				} else {
					System.err.println(IAResourceBundle.getValue("Designer.Customizer.consoleWarning")+": "+IAResourceBundle.getValue("Designer.Build.MacJREAuthentication"));
					BuildStatus.warningIssued = true;
					throw new IOException("Authentication mode for MAC JRE 7 target is not supported");
				}
			} else {
				boolean mostLocales2Build = false;
				// Initialisation has to come before each group of installers. Web initialisation
				// and the web build run before the CD initialisation, and completeBuild runs last.
				initializeBuild();
				this.buildWebInstallers(mostLocales2Build);
				initializeCdBuild();
				this.buildCdInstallers(mostLocales2Build);
				completeBuild();
			}

		} catch (IOException exception) {
			// Reports the cause and marks both the web and CD no-VM logs for this target as
			// failed.
			reportBuildFailure(exception);
		}
	}

	/**
	 * The bundled VM is resolved before initializeBuild. A BuildException is reported as a
	 * failure, like an IOException.
	 */
	@Override
	public void createMacInstaller() throws IOException {
		try {
			// This path builds only when authentication is off. Unlike
			// createAuthenticatorInstaller, it does not call initializeCdBuild or completeBuild.
			if (!getBackEnd().getBuildSettings().getWantAuthenticationMacOSX()) {
				// The platform type's default VM list is passed along with the target's chosen VM,
				// and "mac" names the platform for the lookup.
				setBundledVm(getBackEnd().resolveBundledVm(getTarget().getBundledVM(), getTarget().getPlatformType().getDefaultVMList(), "mac"));
				initializeBuild();
				boolean mostLocales = true;
				this.buildWebInstallers(mostLocales);
				this.buildCdInstallers(mostLocales);

			} else {
				// Gives the same result as the authentication branch of
				// createAuthenticatorInstaller: a warning if any target involves a VM, otherwise a
				// warning followed by a failure report.
				if (hasVmTargets()) {
					System.err.println(IAResourceBundle.getValue("Designer.Customizer.consoleWarning")+": "+IAResourceBundle.getValue("Designer.Build.MacJREAuthentication"));
					BuildStatus.warningIssued = true;
				} else {
					System.err.println(IAResourceBundle.getValue("Designer.Customizer.consoleWarning")+": "+IAResourceBundle.getValue("Designer.Build.MacJREAuthentication"));
					BuildStatus.warningIssued = true;
					throw new IOException("Authentication mode for MAC JRE 7 target is not supported");
				}
			}

		} catch (IOException exception) {
			reportBuildFailure(exception);
		} catch (BuildException exception) {
			reportBuildFailure(exception);
		}
	}

	@Override
	public boolean isRelaunchRequired() {
		return relaunchRequired;
	}

	@Override
	public void setRelaunchRequired(boolean relaunchRequired) {
		this.relaunchRequired = relaunchRequired;
	}

	/**
	 * Writes the web installer archive entry by entry. Each entry is written straight from a file
	 * or stream, so entry order follows the steps below. After the archive is closed, the method
	 * can set the file type and can rebuild the archive signed. It returns at once if the build
	 * has been stopped.
	 */
	private void buildMacWebInstaller() throws IOException {
		ZipOutputStream zipOS = null;
		// Stays empty for a plain installer. In authentication mode it becomes
		// "<bundle>.app/Contents/Resources/", so every inner-bundle entry is prefixed with it. For
		// bundle name "Setup", Info.plist lands at
		// "Setup.app/Contents/Resources/Setup.app/Contents/Info.plist".
		String zipRoot = "";
		InstallFrameConfigurator iFC = getBackEnd().getInstaller().getInstallFrameConfigurator();
		if (!getBackEnd().isBuildRunning()) {
			return;
		}
		try {
			String bundlePath = getBundleName() + ".app";
			// withVm picks the output archive. The same test appears again in the signing steps,
			// so both must agree on which file was written.
			zipOS = (!withVm ? new ZipOutputStream(new FileOutputStream(getWebInstallerFile())) : new ZipOutputStream(new FileOutputStream(getWebInstallerWithVmFile())));
			File tempFile = null;

			String contentsPath = bundlePath + File.separator + "Contents/";
			String resourcesPath = contentsPath + "Resources/";
			String MacOSPath = contentsPath + "MacOS/";
			String javaPath = resourcesPath + "Java/";

			// A temporary archive of the two manifests, later stored as Java/installscript.zip and
			// deleted once the main archive is closed.
			BuildFile script = new BuildFile(getBackEnd().getTempDir(), "installscript.zip");
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(script));

			addFile(zos, new BuildFile(getBackEnd().getManifestDir(), "uninstallmanifest.txt"), "uninstallmanifest.txt");
			addFile(zos, new BuildFile(getBackEnd().getManifestDir(), "laxmanifest.txt"), "laxmanifest.txt");
			zos.flush();
			zos.close();

			// Writes the outer authenticator bundle first, using the bundle-relative paths built
			// above without zipRoot.
			if (getBackEnd().getBuildSettings().getWantAuthenticationMacOSX()) {
				zipRoot = bundlePath + File.separator + "Contents/Resources/";

				addFile(zipOS, new BuildFile(getLauncherResourcesDir(), "PkgInfo"), contentsPath + "PkgInfo");
				// Info.plist is produced straight into the open zip entry (authenticator true, cd
				// false), so the entry must be closed before the next putNextEntry.
				ZipEntry entry = new ZipEntry(ZGUtil.makeZipArchivePath(contentsPath + "Info.plist", null));
				zipOS.putNextEntry(entry);
				writeInfoPlist(zipOS, true, false);
				zipOS.flush();
				zipOS.closeEntry();
				entry = new ZipEntry(ZGUtil.makeZipArchivePath(resourcesPath + "InfoPlist.strings", null));
				zipOS.putNextEntry(entry);
				writeInfoPlistStrings(zipOS, true);
				zipOS.flush();
				zipOS.closeEntry();

				// With old-style installers on, both authenticator binaries are stored and a
				// generated launch script becomes the bundle executable. Otherwise the newer
				// binary is itself the executable, named after the bundle.
				if (getBackEnd().getInstaller().isOldStyleInstallersEnabled()) {
					addFile(zipOS, new BuildFile(getAuthenticatorResourcesDir(), "IAAuthentication10_3"), MacOSPath + getAuthExeName() + "_PRE_10_4");
					addFile(zipOS, new BuildFile(getAuthenticatorResourcesDir(), "IAAuthentication10_4"), MacOSPath + getAuthExeName());
					BuildFile tmpLauncher = new BuildFile(getBackEnd().getTempDir(), "launchIAAuthentication_" + getAuthExeName() + ".sh");
					writeLaunchScript(tmpLauncher, getAuthExeName());
					addFile(zipOS, tmpLauncher, MacOSPath + getBundleName());
				} else {
					addFile(zipOS, new BuildFile(getAuthenticatorResourcesDir(), "IAAuthentication10_4"), MacOSPath + getBundleName());
				}
				addFile(zipOS, new BuildFile(getAuthenticatorResourcesDir(), "Authenticator.icns"), resourcesPath + "Authenticator.icns");

				// Each of the three status images is optional and is added only if the file exists
				// in the authenticator resources.
				File authenticatedImgFile = new BuildFile(getAuthenticatorResourcesDir(), "authenticated.png");
				if (authenticatedImgFile.exists()) {
					addStream(zipOS, new FileInputStream(authenticatedImgFile), resourcesPath + "authenticated.png");
				}

				File notAuthenticatedImgFile = new BuildFile(getAuthenticatorResourcesDir(), "notauthenticated.png");
				if (notAuthenticatedImgFile.exists()) {
					addStream(zipOS, new FileInputStream(notAuthenticatedImgFile), resourcesPath + "notauthenticated.png");
				}

				File authenticatingImgFile = new BuildFile(getAuthenticatorResourcesDir(), "authenticating.png");
				if (authenticatingImgFile.exists()) {
					addStream(zipOS, new FileInputStream(authenticatingImgFile), resourcesPath + "authenticating.png");
				}

				// GUI images are stored under names shortened by truncateFileName. This matches
				// the names fillInfoPlist writes when cd is false, so the plist keys point at real
				// entries.
				if (getBackEnd().getBuildSettings().getWantAuthenticationMacOSXShowGUI()) {
					if (iFC.getUseBackgroundImage()) {
						addStreamEntry(zipOS, ZGUtil.getInputStream(ZGUtil.makeFileSourcePath(iFC.getBackgroundImagePath(), iFC.getBackgroundImageName())), resourcesPath											+ truncateFileName(iFC.getBackgroundImageName()), false);
					}
					String panelImagePath = null;
					String panelImage = null;
					if (iFC.getDecorationType() == 1) {
						panelImagePath = ZGUtil.makeFileSourcePath(getBackEnd().getInstaller().getPanelImagePath(), getBackEnd().getInstaller().getPanelImageName());
						panelImage = getBackEnd().getInstaller().getPanelImageName();
					} else if (iFC.getDecorationType() == 2 && iFC.getUseLabelBackgroundImage()) {
						panelImagePath = ZGUtil.makeFileSourcePath(iFC.getLabelBackgroundImagePath(), iFC.getLabelBackgroundImageName());
						panelImage = iFC.getLabelBackgroundImageName();
					}
					if (panelImagePath != null && panelImage != null) {
						addStreamEntry(zipOS, ZGUtil.getInputStream(panelImagePath), resourcesPath + truncateFileName(panelImage), false);
					}

					addFile(zipOS, new BuildFile(getAuthenticatorResourcesDir(), "lock.tiff"), resourcesPath + "lock.tiff");
					addFile(zipOS, new BuildFile(getAuthenticatorResourcesDir(), "unlock.tiff"), resourcesPath + "unlock.tiff");

					// For each locale that has an .lproj folder in the authenticator resources,
					// every item listed in that folder is added under Resources/<locale>.lproj.
					// Items are read as files; folders are not descended into.
					Vector locales = (Vector) buildConfiguration.getRelatedProjectSettings().getLocalesToBuild().clone();

					for (int i = 0; i < locales.size(); i++) {
						tempFile = new File(getAuthenticatorResourcesDir(), locales.elementAt(i) + ".lproj");
						if (tempFile.exists()) {
							tempFile = new File(resourcesPath, locales.elementAt(i) + ".lproj");
							String[] tempList = (new File(getAuthenticatorResourcesDir(), locales.elementAt(i) + ".lproj")).list();
							for (int k = 0; k < tempList.length; k++) {
								addFile(zipOS, new BuildFile(new File(getAuthenticatorResourcesDir(), locales.elementAt(i) + ".lproj"), tempList[k]), tempFile + File.separator + tempList[k]);
							}
						}
					}
				}

				String authMainMenu = "MainMenu.nib";
				String authMainMenuPath = resourcesPath + authMainMenu + "/";
				BuildFile authMainMenuFile = new BuildFile(getAuthenticatorResourcesDir(), authMainMenu);
				// The three parts of the main menu nib are each added as files under
				// Resources/MainMenu.nib.
				addFile(zipOS, new BuildFile(authMainMenuFile, "classes.nib"), authMainMenuPath + File.separator + "classes.nib");
				addFile(zipOS, new BuildFile(authMainMenuFile, "info.nib"), authMainMenuPath + File.separator + "info.nib");
				addFile(zipOS, new BuildFile(authMainMenuFile, "objects.nib"), authMainMenuPath + File.separator + "objects.nib");

				// The paths are rebuilt with "/" instead of File.separator, so the inner bundle's
				// entries, prefixed with zipRoot, use forward slashes in their relative part.
				bundlePath = getBundleName() + ".app";
				contentsPath = bundlePath + "/Contents/";
				resourcesPath = contentsPath + "Resources/";
				MacOSPath = contentsPath + "MacOS/";
				javaPath = resourcesPath + "Java/";
			}

			// Writes the inner bundle, or the only bundle when authentication is off, with the
			// authenticator flag false in both plist writers.
			addFile(zipOS, new BuildFile(getLauncherResourcesDir(), "PkgInfo"), zipRoot + contentsPath + "PkgInfo");
			ZipEntry entry = new ZipEntry(ZGUtil.makeZipArchivePath(zipRoot + contentsPath + "Info.plist", null));
			zipOS.putNextEntry(entry);
			writeInfoPlist(zipOS, false, false);
			zipOS.flush();
			zipOS.closeEntry();
			entry = new ZipEntry(ZGUtil.makeZipArchivePath(zipRoot + resourcesPath + "InfoPlist.strings", null));
			zipOS.putNextEntry(entry);
			writeInfoPlistStrings(zipOS, false);
			zipOS.flush();
			zipOS.closeEntry();

			// Launcher choice: option 13 without a VM gets the Java stub. Option 13 with a VM, and
			// any other option, get the mac launcher. buildMacAppBundle uses the same rule.
			if (getTarget().getWithoutVmSearchOption() == 13) {
				if (!withVm) {
					addFile(zipOS, getJavaStub(), zipRoot + MacOSPath + getBundleName());
				} else {
					addFile(zipOS, getMacLauncher(), zipRoot + MacOSPath + getBundleName());
				}
			} else {
				addFile(zipOS, getMacLauncher(), zipRoot + MacOSPath + getBundleName());
			}

			addFile(zipOS, new BuildFile(getLauncherResourcesDir(), "SelfExtractor.icns"), zipRoot + resourcesPath + "SelfExtractor.icns");
			// Execute.zip is the web installer zip. The two properties files are read from the
			// folder that holds it, so they must exist there.
			addFile(zipOS, getWebInstallerZip(), zipRoot + javaPath + "Execute.zip");

			addFile(zipOS, new File(getWebInstallerZip().getParentFile(), "InstalledMedias.properties"), zipRoot + javaPath + "InstalledMedias.properties");
			addFile(zipOS, new File(getWebInstallerZip().getParentFile(), "MediaFiles.properties"), zipRoot + javaPath + "MediaFiles.properties");

			// Copies the VM resource entry by entry into a temporary jre.zip, skipping directory
			// entries. A null resource still yields an empty jre.zip. If the build was stopped
			// after opening, the streams are closed, the script is deleted, and the method returns
			// before setting the file type or signing.
			if (withVm) {
				InputStream vmIS = getBackEnd().openVmResource(getBundledVm(), getVmResourceLocation(), "vm.zip", null);
				if (!getBackEnd().isBuildRunning()) {
					if (vmIS != null) {
						vmIS.close();
					}
					zipOS.close();
					script.delete();
					return;
				}

				BuildFile tmpZipFile = new BuildFile(getTempDirPath() + File.separator + "jre.zip");
				ZipCreator zipCreator = new ZipCreator(tmpZipFile, true);
				if (vmIS != null) {
					ZipInputStream zis = new ZipInputStream(vmIS);
					ZipEntry zipEntry = null;
					String entryName = null;
					while ((zipEntry = zis.getNextEntry()) != null) {
						if (!zipEntry.isDirectory()) {
							// Entry names are normalised through makeZipArchivePath before they
							// are re-added, so the layout inside jre.zip follows that helper.
							entryName = ZGUtil.makeZipArchivePath(null, zipEntry.getName(), false);
							ArchiveEntryInfo newZE = new ArchiveEntryInfo(entryName, -1L);
							zipCreator.addInputStream(zis, newZE.getEntry());
						}
						zis.closeEntry();
					}
					zis.close();
				}
				zipCreator.close();

				addFile(zipOS, tmpZipFile, zipRoot + javaPath + "jre.zip");
				logBundledVm(getBundledVm().getName(), 8);
			}

			// Media number 1 holds Resource1.zip and, when present, MediaId.properties. Both sit
			// in the folder that MediaPaths gives for that media.
			String mediaPath = zipRoot + javaPath + MediaPaths.getMediaFolder(1L);
			addFile(zipOS, getBackEnd().getResourceZip(getWebInstallerZip(), 1), mediaPath + "Resource1.zip");

			if (getBackEnd().getMediaIdFile(getWebInstallerZip(), 1).exists()) {
				addFile(zipOS, getBackEnd().getMediaIdFile(getWebInstallerZip(), 1), mediaPath + "MediaId.properties");
			}

			addFile(zipOS, getBackEnd().getIAClassesZip(), zipRoot + javaPath + "IAClasses.zip");
			addFile(zipOS, script, zipRoot + javaPath + "installscript.zip");

			// Adds an empty directory entry for each locale so that the .lproj folders exist after
			// extraction even though nothing is stored in them.
			Vector v = (Vector) buildConfiguration.getRelatedProjectSettings().getLocalesToBuild().clone();
			for (int i = 0; i < v.size(); i++) {
				addLocaleDirectory(zipOS, zipRoot + resourcesPath + v.elementAt(i) + ".lproj");
			}
			zipOS.flush();
			zipOS.close();
			script.delete();

		} catch (IOException ioe) {
			// An IOException is reported with the web install type and rethrown after a
			// best-effort close. Other exceptions and errors are only reported, so execution falls
			// through to the file-type and signing steps below.
			IAStatement statement = new IAStatement(IAResourceBundle.getValue("Designer.Build.BuildInstaller.macosxInstallerIOError"));
			statement.setVariable("#INSTALLTYPE#", IAResourceBundle.getValue("Designer.Build.BuildInstaller.buildWeb"));
			getBackEnd().reportIOError(ioe, statement.toString());

			try {
				zipOS.flush();
				zipOS.close();
			} catch (Exception ignore) {
			}

			throw ioe;
		} catch (Exception e) {
			getBackEnd().reportException(e, "Unknown error creating Mac OS X Web installer.");

			try {
				zipOS.flush();
				zipOS.close();
			} catch (Exception ignore) {
			}

		} catch (Error err) {
			getBackEnd().reportError(err, "Unknown internal error creating Mac OS X Web installer.", 799);

			try {
				zipOS.flush();
				zipOS.close();
			} catch (Exception ignore) {
			}
		}

		// The file type and creator are set only when the build itself runs on macOS.
		if (ZGUtil.MACOS) {
			BuildFile.setFileTypeAndCreator(getWebInstallerFile(), "SIT!", "SITx");
		}

		// Signing requires code signing to be on and old-style installers to be off. The archive
		// is unpacked next to itself, the MacOS folders are signed, and the .app folder is zipped
		// back over the same archive path and then removed.
		if (getBackEnd().getInstaller().isCodeSignOnMacEnabled() && !getBackEnd().getInstaller().isOldStyleInstallersEnabled()) {
			String zipPath = "";
			
			if (getTarget().isBuildWithVM() && withVm) {
				extractZip(getWebInstallerWithVmFile().getAbsolutePath());
				zipPath = getWebInstallerWithVmFile().getParentFile().getAbsolutePath();
			} else {
				extractZip(getWebInstallerFile().getAbsolutePath());
				zipPath = getWebInstallerFile().getParentFile().getAbsolutePath();
			}

			// In authentication mode the nested installer's MacOS folder is signed first, then the
			// outer authenticator's. Both use the "iainstall." prefix.
			if (getBackEnd().getBuildSettings().getWantAuthenticationMacOSX()) {
				signBundle(zipPath + File.separator + getBundleName() + ".app" + File.separator + "Contents" + File.separator + "Resources" + File.separator + getBundleName() + ".app"
						+ File.separator + "Contents" + File.separator + "MacOS" , "iainstall.");
				signBundle(zipPath + File.separator + getBundleName() + ".app"
						+ File.separator + "Contents" + File.separator + "MacOS" , "iainstall.");
			} else {
				signBundle(zipPath + File.separator + getBundleName() + ".app" + File.separator + "Contents" + File.separator + "MacOS" , "iainstall.");
			}
			// zipAppBundle overwrites the archive with the extracted tree, so the signed output
			// contains only what was extracted and signed.
			zipAppBundle(zipPath + File.separator + getBundleName() + ".app");
			FileUtil.deleteRecursively(new File(zipPath + File.separator + getBundleName() + ".app"));
		}
	}

	/**
	 * The stored certificate path and keystore password are decoded, and the path has its
	 * variables substituted, before the signer is built. The identifier is the prefix plus the
	 * product ID; "iainstall." with product ID "ABC" gives "iainstall.ABC". Key, certificate and
	 * signature exceptions are printed and swallowed, so the build goes on unsigned. IOExceptions
	 * propagate.
	 */
	private void signBundle(String bundlePath, String identifier) throws FileNotFoundException, IOException{
		MacCodeSigner signer;
		try {
			signer = new MacCodeSigner(ZGPathManager.getInstance().getSubstitutedFilePath(ZGUtil.decodeDataViaDecoder(getBackEnd().getInstaller().getPkcs12Certificate())),
					ZGUtil.decodeDataViaDecoder(getBackEnd().getInstaller().getKeystorePassword()),
					"");
			signer.setIdentifier(identifier + getBackEnd().getInstaller().getInstallerInfoData().getProductID());
			signer.signDirectory(bundlePath);

		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (SignatureException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unpacks the archive into the folder that holds the chosen output file. It picks that folder
	 * with the same withVm test as buildMacWebInstaller, so the folder matches the archive that
	 * was passed in. The ZipFile is always closed, even when unpacking fails.
	 */
	private void extractZip(String filePath) throws IOException {

		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(new File(filePath));
		} catch (ZipException e) {
			System.err.println("Error in extracting the zip file");
			throw e;
		} catch (IOException e) {
			System.err.println("Error in extracting the zip file");
			throw e;
		}

		File destDir = null;
		if (getTarget().isBuildWithVM() && withVm) {
			destDir = new File(getWebInstallerWithVmFile().getParentFile().getAbsolutePath());
		} else {
			destDir = new File(getWebInstallerFile().getParentFile().getAbsolutePath());
		}
		try {
			unzipEntries(zipFile, destDir);
		} finally {
			zipFile.close();
		}
	}

	/**
	 * Each entry's name is joined straight onto destDir. Directory entries only create folders.
	 * File entries create their parent folders and are copied in 1024-byte chunks. An IOException
	 * is printed and rethrown, leaving any files already written in place.
	 */
	private void unzipEntries(ZipFile zipFile, File destDir) throws IOException {

		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		InputStream in = null;
		File destinationFile = null;

		try {
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				in = zipFile.getInputStream(entry);
				int len = 0;
				byte buffer[] = new byte[1024];
				destinationFile = new File(destDir.getAbsolutePath() + File.separator + entry.getName());

				if (entry.isDirectory()) {
					destinationFile.mkdirs();
				} else {
					(destinationFile.getParentFile()).mkdirs();
					destinationFile.createNewFile();

					FileOutputStream out = new FileOutputStream(destinationFile);
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}

					out.flush();
					in.close();
					out.close();
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			throw e1;
		}
	}

	/**
	 * Any failure, checked or not, is wrapped in an IOException so that buildMacWebInstaller's
	 * throws clause covers it. The archive path is chosen by the same withVm test as extractZip.
	 */
	private void zipAppBundle(String bundlePath) throws IOException {

		// An archive failure stops the build before the extracted bundle is deleted.
		try {
			if (getTarget().isBuildWithVM() && withVm) {
				zipDirectory(bundlePath, getWebInstallerWithVmFile().getAbsolutePath());
			} else {
				zipDirectory(bundlePath, getWebInstallerFile().getAbsolutePath());
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * Opening the FileOutputStream truncates any existing archive at zipFileName before the folder
	 * is walked. The file stream is always closed, but the zip stream is finished only when the
	 * walk succeeds.
	 */
	private void zipDirectory(String dir, String zipFileName) throws Exception {

		FileOutputStream fos = null;
		ZipOutputStream zos = null;

		fos = new FileOutputStream(zipFileName);
		zos = new ZipOutputStream(fos);
		try {
			addDirectoryToZip("", dir, zos);
			zos.flush();
			zos.close();
		} finally {
			fos.close();
		}
	}

	/**
	 * Folders are recursed into and get no entry of their own, so empty folders are dropped from
	 * the result. A file becomes entry path + "/" + name; with path "Setup.app/Contents" and file
	 * Info.plist, that is "Setup.app/Contents/Info.plist".
	 */
	private void addToZip(String path, String srcFile, ZipOutputStream zos) throws Exception {

		File folder = new File(srcFile);

		if (folder.isDirectory()) {
			addDirectoryToZip(path, srcFile, zos);
		} else {
			byte[] buf = new byte[1024];
			int len;
			FileInputStream in = new FileInputStream(srcFile);
			try {
				zos.putNextEntry(new ZipEntry(path + "/" + folder.getName()));
				while ((len = in.read(buf)) > 0) {
					zos.write(buf, 0, len);
				}
				zos.flush();
			} finally {
				in.close();
			}
		}
	}

	/**
	 * The prefix grows by one folder name per level. Starting from ("", ".../Setup.app"), the
	 * child Contents is visited with prefix "Setup.app", and its files with "Setup.app/Contents",
	 * so every entry is rooted at the top folder's name.
	 */
	private void addDirectoryToZip(String path, String dir, ZipOutputStream zos) throws Exception {

		File folder = new File(dir);
		String[] list = folder.list();
		for (String fileName : list) {

			if (path.equals("")) {
				addToZip(folder.getName(), dir + "/" + fileName, zos);
			} else {
				addToZip(path + "/" + folder.getName(), dir + "/" + fileName, zos);
			}
		}
	}

	/**
	 * Writes the CD installer as folders on disk under the CD app bundle. In authentication mode
	 * it fills in the outer authenticator bundle and then builds the installer bundle inside
	 * Resources. Otherwise it builds the installer bundle directly. It returns at once if the
	 * build has been stopped.
	 */
	private void buildMacCdInstaller() throws IOException {
		InstallFrameConfigurator iFC = getBackEnd().getInstaller().getInstallFrameConfigurator();
		if (!getBackEnd().isBuildRunning()) {
			return;
		}
		try {
			if (getBackEnd().getBuildSettings().getWantAuthenticationMacOSX()) {
				File tempFile = null;
				BuildFile app = new BuildFile(getCdAppBundle());
				BuildFile contents = new BuildFile(app, "Contents/");
				BuildFile resources = new BuildFile(contents, "Resources/");
				BuildFile macOS = new BuildFile(contents, "MacOS/");
				getBackEnd().makeDirectories(resources);
				getBackEnd().makeDirectories(macOS);

				// Each copy uses StreamCopier.copyAndClose, which takes both streams, so fis and
				// fos are reused for each next pair.
				InputStream fis = new FileInputStream(new BuildFile(getLauncherResourcesDir(), "PkgInfo"));
				OutputStream fos = new FileOutputStream(new BuildFile(contents, "PkgInfo"));
				StreamCopier.copyAndClose(fis, fos);

				fos = new FileOutputStream(new BuildFile(contents, "Info.plist"));
				// Authenticator true and cd true, so fillInfoPlist uses the full image names that
				// the copies below write.
				writeInfoPlist(fos, true, true);
				fos.close();

				// Uses the same old-style rule as the web path. The launch script is generated
				// into the temp folder and its contents become the bundle executable.
				if (getBackEnd().getInstaller().isOldStyleInstallersEnabled()) {
					fis = new FileInputStream(new BuildFile(getAuthenticatorResourcesDir(), "IAAuthentication10_3"));
					fos = new FileOutputStream(new BuildFile(macOS, getAuthExeName() + "_PRE_10_4"));
					StreamCopier.copyAndClose(fis, fos);

					fis = new FileInputStream(new BuildFile(getAuthenticatorResourcesDir(), "IAAuthentication10_4"));
					fos = new FileOutputStream(new BuildFile(macOS, getAuthExeName()));
					StreamCopier.copyAndClose(fis, fos);

					fis = openLaunchScript(getAuthExeName());
					fos = new FileOutputStream(new BuildFile(macOS, getBundleName()));
					StreamCopier.copyAndClose(fis, fos);
				} else {
					fis = new FileInputStream(new BuildFile(getAuthenticatorResourcesDir(), "IAAuthentication10_4"));
					fos = new FileOutputStream(new BuildFile(macOS, getBundleName()));
					StreamCopier.copyAndClose(fis, fos);
				}

				fis = new FileInputStream(new BuildFile(getAuthenticatorResourcesDir(), "Authenticator.icns"));
				fos = new FileOutputStream(new BuildFile(resources, "Authenticator.icns"));
				StreamCopier.copyAndClose(fis, fos);

				tempFile = new BuildFile(getAuthenticatorResourcesDir(), "authenticated.png");
				if (tempFile.exists()) {
					fis = new FileInputStream(tempFile);
					fos = new FileOutputStream(new BuildFile(resources, "authenticated.png"));
					StreamCopier.copyAndClose(fis, fos);
				}

				tempFile = new BuildFile(getAuthenticatorResourcesDir(), "notauthenticated.png");
				if (tempFile.exists()) {
					fis = new FileInputStream(tempFile);
					fos = new FileOutputStream(new BuildFile(resources, "notauthenticated.png"));
					StreamCopier.copyAndClose(fis, fos);
				}

				tempFile = new BuildFile(getAuthenticatorResourcesDir(), "authenticating.png");
				if (tempFile.exists()) {
					fis = new FileInputStream(tempFile);
					fos = new FileOutputStream(new BuildFile(resources, "authenticating.png"));
					StreamCopier.copyAndClose(fis, fos);
				}

				// Unlike the web path, the background and panel images here are copied whether or
				// not the show-GUI setting is on, and they keep their full names.
				if (iFC.getUseBackgroundImage()) {
					fis = ZGUtil.getInputStream(ZGUtil.makeFileSourcePath(iFC.getBackgroundImagePath(), iFC.getBackgroundImageName()));
					fos = new FileOutputStream(new BuildFile(resources, iFC.getBackgroundImageName()));
					StreamCopier.copyAndClose(fis, fos);
				}

				String panelImagePath = null;
				String panelImage = null;
				// A panel image is chosen only for decoration type 1, or for type 2 with the label
				// background enabled. Otherwise nothing is copied.
				if (iFC.getDecorationType() == 1) {
					panelImagePath = ZGUtil.makeFileSourcePath(getBackEnd().getInstaller().getPanelImagePath(), getBackEnd().getInstaller().getPanelImageName());
					panelImage = getBackEnd().getInstaller().getPanelImageName();
				} else if (iFC.getDecorationType() == 2 && iFC.getUseLabelBackgroundImage()) {
					panelImagePath = ZGUtil.makeFileSourcePath(iFC.getLabelBackgroundImagePath(), iFC.getLabelBackgroundImageName());
					panelImage = iFC.getLabelBackgroundImageName();
				}
				if (panelImagePath != null && panelImage != null) {
					fis = ZGUtil.getInputStream(panelImagePath);
					fos = new FileOutputStream(new BuildFile(resources, panelImage));
					StreamCopier.copyAndClose(fis, fos);
				}

				fis = new FileInputStream(new BuildFile(getAuthenticatorResourcesDir(), "lock.tiff"));
				fos = new FileOutputStream(new BuildFile(resources, "lock.tiff"));
				StreamCopier.copyAndClose(fis, fos);

				fis = new FileInputStream(new BuildFile(getAuthenticatorResourcesDir(), "unlock.tiff"));
				fos = new FileOutputStream(new BuildFile(resources, "unlock.tiff"));
				StreamCopier.copyAndClose(fis, fos);

				fos = new FileOutputStream(new BuildFile(resources, "InfoPlist.strings"));
				writeInfoPlistStrings(fos, true);
				fos.close();

				// The trailing "/" names a folder, which is created before its three nib files are
				// copied in.
				String authMainMenu = "MainMenu.nib/";
				BuildFile authMainMenuFile = new BuildFile(getAuthenticatorResourcesDir(), authMainMenu);
				BuildFile authMainMenuDir = new BuildFile(resources, authMainMenu);
				getBackEnd().makeDirectories(authMainMenuDir);

				fis = new FileInputStream(new BuildFile(authMainMenuFile, "classes.nib"));
				fos = new FileOutputStream(new BuildFile(authMainMenuDir, "classes.nib"));
				StreamCopier.copyAndClose(fis, fos);

				fis = new FileInputStream(new BuildFile(authMainMenuFile, "info.nib"));
				fos = new FileOutputStream(new BuildFile(authMainMenuDir, "info.nib"));
				StreamCopier.copyAndClose(fis, fos);

				fis = new FileInputStream(new BuildFile(authMainMenuFile, "objects.nib"));
				fos = new FileOutputStream(new BuildFile(authMainMenuDir, "objects.nib"));
				StreamCopier.copyAndClose(fis, fos);

				Vector v = (Vector) buildConfiguration.getRelatedProjectSettings().getLocalesToBuild().clone();
				File tempLocaleSource = null;
				File tempLocaleDest = null;
				// Only locales with an .lproj folder in the authenticator resources are copied,
				// one level deep. The target .lproj folder is created first.
				for (int i = 0; i < v.size(); i++) {
					tempFile = new File(getAuthenticatorResourcesDir(), v.elementAt(i) + ".lproj");
					if (tempFile.exists()) {
						tempLocaleSource = new File(getAuthenticatorResourcesDir(), v.elementAt(i) + ".lproj");
						tempLocaleDest = new File(resources, v.elementAt(i) + ".lproj");
						getBackEnd().makeDirectories(tempLocaleDest);
						String[] tempList = tempLocaleSource.list();
						for (int k = 0; k < tempList.length; k++) {
							fis = new FileInputStream(new BuildFile(tempLocaleSource, tempList[k]));
							fos = new FileOutputStream(new BuildFile(tempLocaleDest, tempList[k]));
							StreamCopier.copyAndClose(fis, fos);
						}
					}
				}
				// The installer bundle is named from the installer name and placed inside the
				// authenticator's Resources folder.
				BuildFile generatedAppDir = new BuildFile(resources, getBackEnd().getInstaller().getInstallerInfoData().getInstallerName() + ".app/");
				buildMacAppBundle(generatedAppDir, getCdInstallerZip(), false);
			} else {
				buildMacAppBundle(getCdAppBundle(), getCdInstallerZip(), false);
			}

			// For VM pack builds, the platform's VM pack folder is merged with the CD installer
			// zip in that zip's own folder, after the bundle is built.
			if (isVmPackBuild()) {
				File vmcab = new File(getBackEnd().getVmPackDir(), "MacOSX");
				getBackEnd().mergeVmPack(getCdInstallerZip().getParentFile(), getCdInstallerZip(), vmcab);
			}

			// Only the outer authenticator's MacOS folder is signed here. The inner bundle was
			// already signed in buildMacAppBundle under the same settings. Any failure is printed
			// and ignored.
			if (getBackEnd().getBuildSettings().getWantAuthenticationMacOSX() && getBackEnd().getInstaller().isCodeSignOnMacEnabled() && !getBackEnd().getInstaller().isOldStyleInstallersEnabled()) {

				BuildFile app = new BuildFile(getCdAppBundle());
				BuildFile contents = new BuildFile(app, "Contents/");
				BuildFile macOS = new BuildFile(contents, "MacOS/");

				MacCodeSigner signer;
				try {
					signer = new MacCodeSigner(ZGPathManager.getInstance().getSubstitutedFilePath(ZGUtil.decodeDataViaDecoder(getBackEnd().getInstaller().getPkcs12Certificate())),
							ZGUtil.decodeDataViaDecoder(getBackEnd().getInstaller().getKeystorePassword()),
							"");
					signer.setIdentifier("iainstall." + getBackEnd().getInstaller().getInstallerInfoData().getProductID());
					signer.signDirectory(macOS.getAbsolutePath());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (IOException ioe) {
			// An IOException is reported with the CD install type and rethrown. Other exceptions
			// and errors are reported and swallowed, and the file type below is still set.
			IAStatement statement = new IAStatement(IAResourceBundle.getValue("Designer.Build.BuildInstaller.macosxInstallerIOError"));
			statement.setVariable("#INSTALLTYPE#", IAResourceBundle.getValue("Designer.Build.BuildInstaller.buildCD"));
			getBackEnd().reportIOError(ioe, statement.toString());
			throw ioe;
		} catch (Exception e) {
			getBackEnd().reportException(e, "Unknown error creating Mac OS X CD-ROM installer.");
			logError(IAResourceBundle.getValue("Designer.Build.BuildInstaller.buildFailure") + ": " + getBackEnd().getProjectPath());
		} catch (Error err) {
			getBackEnd().reportError(err, "Unknown internal error creating Mac OS X CD-ROM installer.", -1);
		}

		if (ZGUtil.MACOS) {
			BuildFile.setFileTypeAndCreator(getCdAppBundle(), "APPL", "Java");
		}
	}

	private String getInstallerProductName() {
		return getBackEnd().getInstaller().getInstallerInfoData().getProductName();
	}

	/**
	 * The base name for the authenticator executables and for the launch-script placeholders comes
	 * from the relauncher's helper, based on the product and bundle names.
	 */
	private String getAuthExeName() {
		return MacOSXRelauncher.getPreparedProductNameForAuthExes(getInstallerProductName(), getBundleName());
	}

	/**
	 * The returned stream is closed by the caller's copyAndClose. The temp file name always comes
	 * from getAuthExeName, whatever authName is passed.
	 */
	private FileInputStream openLaunchScript(String authName) throws IOException {
		BuildFile tmpLauncher = new BuildFile(getBackEnd().getTempDir(), "launchIAAuthentication_" + getAuthExeName() + ".sh");
		writeLaunchScript(tmpLauncher, authName);
		return new FileInputStream(tmpLauncher);
	}

	/**
	 * Copies the template line by line, replacing the two placeholders with the executable names,
	 * and ends every line with '\n'. replaceAll reads "$" and "\" in the replacement text as
	 * special, so names that contain them change the output.
	 */
	private void writeLaunchScript(BuildFile tmpLauncher, String authName) throws IOException {
		BuildFile launcherTemplate = new BuildFile(getAuthenticatorResourcesDir(), "launchIAAuthentication.sh");
		BufferedWriter writer = new BufferedWriter(new FileWriter(tmpLauncher));
		BufferedReader reader = new BufferedReader(new FileReader(launcherTemplate));
		try {
			String inputString;
			while ((inputString = reader.readLine()) != null) {
				if (inputString.indexOf("@AUTHENTICATION_10_3@") > -1) {
					inputString = inputString.replaceAll("@AUTHENTICATION_10_3@", getAuthExeName() + "_PRE_10_4");
				}
				if (inputString.indexOf("@AUTHENTICATION_10_4@") > -1) {
					inputString = inputString.replaceAll("@AUTHENTICATION_10_4@", getAuthExeName());
				}
				writer.write(inputString);
				writer.write('\n');
			}
		} finally {
			reader.close();
			writer.close();
		}
	}

	/**
	 * Builds one installer bundle on disk. includePDFs false copies the CD payload and writes
	 * relauncher.properties; true copies the web payload instead. installerZip is used only in the
	 * VM pack step. Folders are created before any copy, because the copies write into them.
	 */
	private void buildMacAppBundle(BuildFile app, BuildFile installerZip, boolean includePDFs) throws IOException, BuildException {
		BuildFile contents = new BuildFile(app, "Contents/");
		BuildFile resources = new BuildFile(contents, "Resources/");
		BuildFile java = new BuildFile(resources, "Java/");
		BuildFile macOS = new BuildFile(contents, "MacOS/");

		getBackEnd().makeDirectories(java);
		getBackEnd().makeDirectories(macOS);

		// Uses the same temp name as the web path and is rewritten on each call. It is not deleted
		// here.
		BuildFile script = new BuildFile(getBackEnd().getTempDir(), "installscript.zip");

		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(script));

		addFile(zos, new BuildFile(getBackEnd().getManifestDir(), "uninstallmanifest.txt"), "uninstallmanifest.txt");
		addFile(zos, new BuildFile(getBackEnd().getManifestDir(), "laxmanifest.txt"), "laxmanifest.txt");
		zos.flush();
		zos.close();

		InputStream iis = null;
		OutputStream os = null;

		if (!includePDFs) {

			// The CD payload is read from getCdInstallerZip, not from the installerZip argument,
			// and its two properties files must sit in the same folder.
			iis = new FileInputStream(getCdInstallerZip());

			os = new FileOutputStream(new BuildFile(java, "Execute.zip"));
			StreamCopier.copyAndClose(iis, os);

			iis = new FileInputStream(new File(getCdInstallerZip().getParentFile(), "InstalledMedias.properties"));
			os = new FileOutputStream(new BuildFile(java, "InstalledMedias.properties"));
			StreamCopier.copyAndClose(iis, os);

			iis = new FileInputStream(new File(getCdInstallerZip().getParentFile(), "MediaFiles.properties"));
			os = new FileOutputStream(new BuildFile(java, "MediaFiles.properties"));
			StreamCopier.copyAndClose(iis, os);

			// Write relauncher.properties
			Properties relauncher = new Properties();
			// Properties rejects null values, so every value put here must be non-null. Unset heap
			// sizes default to 16m and 48m, as in the web Info.plist, and the two redirects below
			// to "console", for that reason.
			String minHeap = getBackEnd().getBuildSettings().getMinHeapSize();
			String maxHeap = getBackEnd().getBuildSettings().getMaxHeapSize();
			relauncher.put("application.name", getBackEnd().getInstaller().getInstallerInfoData().getInstallerName());
			relauncher.put("heap.initial", minHeap != null ? minHeap : "16m");
			relauncher.put("heap.max", maxHeap != null ? maxHeap : "48m");
			relauncher.put("args.extra", getBackEnd().getBuildSettings().getOptionalInstallerArguments());
			relauncher.put("args.debug.location", getBackEnd().getBuildSettings().getInstallerRemoteDebugger());
			// Points the relauncher at this same properties file.
			relauncher.put("application.args", "relauncher.properties");
			relauncher.put("com.apple.mrj.application.growbox.intrudes", "true");
			relauncher.put("lax.main.class", "com.zerog.ia.installer.Main");
			relauncher.put("lax.main.method", "main");

			String stderrRedir = getBackEnd().getBuildSettings().getStderrRedirect();
			String stdoutRedir = getBackEnd().getBuildSettings().getStdoutRedirect();

			if (stderrRedir == null) {
				stderrRedir = "console";
			}
			relauncher.put("lax.stderr.redirect", stderrRedir);

			if (stdoutRedir == null) {
				stdoutRedir = "console";
			}
			relauncher.put("lax.stdout.redirect", stdoutRedir);

			// Written into the Java folder next to Execute.zip. The stream is closed right after
			// store.
			os = new FileOutputStream(new File(java, "relauncher.properties"));
			relauncher.store(os, "Mac OS X - Relauncher Properties");
			if (os != null) {
				os.close();
			}

		} else {
			// The web payload branch also copies the two properties files from the web zip's
			// folder, but writes no relauncher.properties.
			iis = new FileInputStream(getWebInstallerZip());
			os = new FileOutputStream(new BuildFile(java, "Execute.zip"));
			StreamCopier.copyAndClose(iis, os);

			iis = new FileInputStream(new File(getWebInstallerZip().getParentFile(), "InstalledMedias.properties"));
			os = new FileOutputStream(new BuildFile(java, "InstalledMedias.properties"));
			StreamCopier.copyAndClose(iis, os);

			iis = new FileInputStream(new File(getWebInstallerZip().getParentFile(), "MediaFiles.properties"));
			os = new FileOutputStream(new BuildFile(java, "MediaFiles.properties"));
			StreamCopier.copyAndClose(iis, os);
		}

		iis = new FileInputStream(getBackEnd().getIAClassesZip());
		os = new FileOutputStream(new BuildFile(java, "IAClasses.zip"));
		StreamCopier.copyAndClose(iis, os);

		iis = new FileInputStream(script);
		os = new FileOutputStream(new BuildFile(java, "installscript.zip"));
		StreamCopier.copyAndClose(iis, os);

		iis = new FileInputStream(new BuildFile(getLauncherResourcesDir(), "PkgInfo"));
		os = new FileOutputStream(new BuildFile(contents, "PkgInfo"));
		StreamCopier.copyAndClose(iis, os);

		os = new FileOutputStream(new BuildFile(contents, "Info.plist"));
		writeInfoPlist(os, false, true);
		os.flush();
		os.close();

		os = new FileOutputStream(new BuildFile(resources, "InfoPlist.strings"));
		writeInfoPlistStrings(os, false);
		os.flush();
		os.close();

		// Uses the same launcher rule as the web archive: only option 13 without a VM gets the
		// Java stub.
		if (getTarget().getWithoutVmSearchOption() == 13) {
			if (!withVm) {
				iis = new FileInputStream(getJavaStub());
				os = new FileOutputStream(new BuildFile(macOS, getBundleName()));
				StreamCopier.copyAndClose(iis, os);
			} else {
				iis = new FileInputStream(getMacLauncher());
				os = new FileOutputStream(new BuildFile(macOS, getBundleName()));
				StreamCopier.copyAndClose(iis, os);
			}
		} else {
			iis = new FileInputStream(getMacLauncher());
			os = new FileOutputStream(new BuildFile(macOS, getBundleName()));
			StreamCopier.copyAndClose(iis, os);
		}

		iis = new FileInputStream(new BuildFile(getLauncherResourcesDir(), "SelfExtractor.icns"));
		os = new FileOutputStream(new BuildFile(resources, "SelfExtractor.icns"));
		StreamCopier.copyAndClose(iis, os);

		// The .lproj folders are created empty, one per locale to build.
		Vector v = (Vector) buildConfiguration.getRelatedProjectSettings().getLocalesToBuild().clone();
		for (int i = 0; i < v.size(); i++) {
			getBackEnd().makeDirectories(new File(resources, v.elementAt(i) + ".lproj"));
		}
		// For VM pack builds, Execute.zip is replaced with installerZip, which the only caller
		// passes as the CD installer zip.
		if (isVmPackBuild()) {
			CopyFile.copyFile(installerZip, new BuildFile(java, "Execute.zip"));
		}
		// Signs the MacOS folder of this bundle, which is the inner bundle in authentication mode.
		// Crypto failures are printed and the bundle stays unsigned.
		if (getBackEnd().getInstaller().isCodeSignOnMacEnabled() && !getBackEnd().getInstaller().isOldStyleInstallersEnabled()) {

			MacCodeSigner signer;
			try {
				signer = new MacCodeSigner(ZGPathManager.getInstance().getSubstitutedFilePath(ZGUtil.decodeDataViaDecoder(getBackEnd().getInstaller().getPkcs12Certificate())),
						ZGUtil.decodeDataViaDecoder(getBackEnd().getInstaller().getKeystorePassword()),
						"");

				signer.setIdentifier("iainstall." + getBackEnd().getInstaller().getInstallerInfoData().getProductID());
				signer.signDirectory(macOS.getAbsolutePath());

			} catch (UnrecoverableKeyException e) {
				e.printStackTrace();
			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (CertificateException e) {
				e.printStackTrace();
			} catch (SignatureException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The entry name is normalised by makeZipArchivePath with isDefault. After copying, only the
	 * entry is closed, so zos stays open for the next entry.
	 */
	private void addFileEntry(ZipOutputStream zos, File f, String zipName, boolean isDefault) throws IOException {
		ZipEntry entry = new ZipEntry(ZGUtil.makeZipArchivePath(zipName, null, isDefault));
		zos.putNextEntry(entry);
		InputStream in = new FileInputStream(f);
		StreamCopier.copy(in, zos, true, false);
		zos.closeEntry();
	}

	/**
	 * Uses the default path handling; addStream below does the same for streams.
	 */
	private void addFile(ZipOutputStream zos, File f, String zipName) throws IOException {
		addFileEntry(zos, f, zipName, true);
	}

	private void addStreamEntry(ZipOutputStream zos, InputStream is, String zipName, boolean isDefault) throws IOException {
		ZipEntry entry = new ZipEntry(ZGUtil.makeZipArchivePath(zipName, null, isDefault));
		zos.putNextEntry(entry);
		StreamCopier.copy(is, zos, true, false);
		zos.closeEntry();
	}

	private void addStream(ZipOutputStream zos, InputStream is, String zipName) throws IOException {
		addStreamEntry(zos, is, zipName, true);
	}

	/**
	 * The authenticator variant uses fixed "version 1.2" strings, matching the bundle version that
	 * fillInfoPlist sets for it. The identifier uses the same "iainstall." prefix as the
	 * Info.plist bundle identifier.
	 */
	private void writeInfoPlistStrings(OutputStream s, boolean authenticating) throws IOException {
		InfoDotPlistStrings infoDotPlistStrings = new InfoDotPlistStrings();
		infoDotPlistStrings.setBundleName(getInstallerProductName());
		infoDotPlistStrings.setCopyright("Copyright \u00a9 2013 Northwind Tools Inc.");
		infoDotPlistStrings.setIdentifier("iainstall." + getBackEnd().getInstaller().getInstallerInfoData().getProductID());
		if (authenticating) {
			infoDotPlistStrings.setGetInfoString("InstallAnywhere Authenticator version 1.2 Installer");
			infoDotPlistStrings.setShortVersionString("InstallAnywhere Authenticator version 1.2 Installer");
		} else {
			infoDotPlistStrings.setGetInfoString(ProductVersionInfo.getProductName() + " Installer");
			infoDotPlistStrings.setShortVersionString(ProductVersionInfo.getProductName() + " Installer");
		}
		infoDotPlistStrings.write(s);
	}

	/**
	 * Fills a plist between writeHeader and writeFooter, so keys are written in call order and the
	 * footer must come last. The authenticator branch points at the nested installer and adds
	 * image and GUI keys. The other branch sets the Java class path, main class, redirects, VM
	 * flag and heap options. Both then share the JVM version, extra arguments, debug options and
	 * VM search keys.
	 */
	public void fillInfoPlist(InfoDotPlist plist, boolean authenticator, boolean cd) throws IOException {
		plist.writeHeader();
		plist.setBundleName(getBackEnd().getInstaller().getInstallerInfoData().getProductName());
		plist.setExecutableName(getBundleName());
		plist.setBundleIdentifier("iainstall." + getBackEnd().getInstaller().getInstallerInfoData().getProductID());

		if (authenticator) {
			plist.setBundleVersion("1.2");
			plist.setGetInfoString(authenticatorDescription);
			plist.setIconFile("Authenticator.icns");
			plist.setMainNibFile("MainMenu");
			plist.setPrincipalClass("NSApplication");
			StringBuffer executablePath = new StringBuffer();
			executablePath.append("Contents/Resources/");
			executablePath.append(getBundleName());
			executablePath.append(".app/Contents/MacOS/");
			executablePath.append(getBundleName());
			// The path follows the nested layout. For bundle name "Setup" it is
			// "Contents/Resources/Setup.app/Contents/MacOS/Setup".
			plist.addCustomProperty("ZGExecutable", executablePath.toString());

			if (getBackEnd().getBuildSettings().getWantAuthenticationMacOSXShowGUI()) {
				InstallFrameConfigurator iFC = getBackEnd().getInstaller().getInstallFrameConfigurator();
				if (iFC.getUseBackgroundImage()) {
					// Like the panel images below, only web archives store it under the truncated name.
					plist.addCustomProperty("ZGBackgroundImage", cd ? iFC.getBackgroundImageName() : truncateFileName(iFC.getBackgroundImageName()));
					if (iFC.getFitBackgroundImageHorizontally()) {
						plist.addCustomProperty("ZGBackgroundImageScaleHorizontally", "YES");
					} else {
						plist.addCustomProperty("ZGBackgroundImageScaleHorizontally", "NO");
					}
					if (iFC.getFitBackgroundImageVertically()) {
						plist.addCustomProperty("ZGBackgroundImageScaleVertically", "YES");
					} else {
						plist.addCustomProperty("ZGBackgroundImageScaleVertically", "NO");
					}
				}

				// Both names always come from the same source, so they are set together or both
				// left null.
				String panelPre = null;
				String panelPost = null;
				if (iFC.getDecorationType() == 1) {
					panelPre = getBackEnd().getInstaller().getPanelImageName();
					panelPost = getBackEnd().getInstaller().getPanelImageName();
				} else if (iFC.getDecorationType() == 2 && iFC.getUseLabelBackgroundImage()) {
					panelPre = iFC.getLabelBackgroundImageName();
					panelPost = iFC.getLabelBackgroundImageName();
				}

				if (panelPre != null) {
					// Only web archives store these images under the shortened name, so cd keeps
					// the full name.
					if (!cd) {
						panelPre = truncateFileName(panelPre);
					}
				plist.addCustomProperty("ZGPanelImagePreAuthentication", panelPre);
				}
				if (panelPost != null) {
					if (!cd) {
						panelPost = truncateFileName(panelPost);
					}
					plist.addCustomProperty("ZGPanelImagePostAuthentication", panelPost);
				}
				plist.addCustomProperty("ZGShouldShowGUI", "YES");

			} else {
				plist.addCustomProperty("ZGShouldShowGUI", "NO");
			}
			plist.addCustomProperty("ZGAuthenticatorMode", "install");
		} else {
			// Both variants put the three payload zips on the class path. The CD variant starts
			// the relauncher class, while the web variant starts LAX and also adds $JAVAROOT
			// itself.
			plist.setBundleVersion(bundleVersion);
			plist.setGetInfoString(ProductVersionInfo.getProductName() + ", " + Installer.getIACopyright());
			plist.setIconFile("SelfExtractor.icns");
			plist.addClassPathEntry("$JAVAROOT/Execute.zip");
			plist.addClassPathEntry("$JAVAROOT/IAClasses.zip");
			plist.addClassPathEntry("$JAVAROOT/installscript.zip");

			if (cd) {
				plist.setMainClass("com.zerog.util.relaunchers.MacOSXRelauncher");
			} else {
				plist.addClassPathEntry("$JAVAROOT");
				plist.setMainClass("com.zerog.lax.LAX");
			}
			plist.addJavaProperty("com.apple.mrj.application.growbox.intrudes", "true");
			plist.addJavaProperty("lax.main.class", "com.zerog.ia.installer.Main");
			plist.addJavaProperty("lax.main.method", "main");

			String stderrRedir = getBackEnd().getBuildSettings().getStderrRedirect();
			String stdoutRedir = getBackEnd().getBuildSettings().getStdoutRedirect();

			if (stderrRedir != null) {
				plist.addJavaProperty("lax.stderr.redirect", stderrRedir);
			} else {
				plist.addJavaProperty("lax.stderr.redirect", "console");
			}

			if (stdoutRedir != null) {
				plist.addJavaProperty("lax.stdout.redirect", stdoutRedir);
			} else {
				plist.addJavaProperty("lax.stdout.redirect", "console");
			}

			// Written only for the two matching target and withVm combinations. Any other mix
			// leaves the key out.
			if (getTarget().isBuildNoVM() && !withVm) {
				plist.addJavaProperty("lax.bundled.vm", "false");
			} else if (getTarget().isBuildWithVM() && withVm) {
				plist.addJavaProperty("lax.bundled.vm", "true");
			}

			// A set value goes through formatHeapSize, so "64m" gives "-Xms64m" and "67108864"
			// gives "-Xms64m". An unset value gives "-Xms16m".
			String minHeap = getBackEnd().getBuildSettings().getMinHeapSize();
			if (minHeap != null) {
				StringBuffer buf = new StringBuffer();
				buf.append("-Xms");
				buf.append(formatHeapSize(minHeap, "16"));
				plist.addVmOption(buf.toString());
			} else {
				plist.addVmOption("-Xms16m");
			}

			String maxHeap = getBackEnd().getBuildSettings().getMaxHeapSize();
			if (maxHeap != null) {
				StringBuffer buf = new StringBuffer();
				buf.append("-Xmx");
				buf.append(formatHeapSize(maxHeap, "48"));
				plist.addVmOption(buf.toString());
			} else {
				plist.addVmOption("-Xmx48m");
			}
		}
		plist.setJvmVersion(getBackEnd().getBuildSettings().getMacOSXPlatformVMVersion());

		// The optional arguments get build-time variables substituted and are split on spaces into
		// separate VM options, so one argument that contains a space becomes two. This applies to
		// both variants.
		StringTokenizer tokens = new StringTokenizer(BuildTimeVariableManager.getInstance().substitute(getBackEnd().getBuildSettings().getOptionalInstallerArguments()), " ");
		while (tokens.hasMoreTokens()) {
			plist.addVmOption(tokens.nextToken());
		}
		// Remote debugging options are added only for non-CD debug builds with the remote debug
		// switch on and a non-empty debugger address, which is used as the jdwp address.
		if (getBackEnd().isDebugBuild() && TInstallerSettings.ENABLE_REMOTE_DEBUG && getBackEnd().getBuildSettings().getInstallerRemoteDebugger().length() > 0 && !cd) {
			plist.addVmOption("-Xdebug");
			plist.addVmOption("-Xnoagent");
			plist.addVmOption("-Djava.compiler=NONE");
			plist.addVmOption("-Xrunjdwp:transport=dt_socket,server=n,address=" + getBackEnd().getBuildSettings().getInstallerRemoteDebugger());
		}

		plist.addJavaProperty("lax.installer.macosx.ui.default", "GUI");

		// The value is always "true" when written, because getStdErrEnabled is part of the guard.
		if (getBackEnd().getInstaller().getLogEnabled() && getBackEnd().getInstaller().getStdErrEnabled()) {
			plist.addJavaProperty("INCLUDE_DEBUG", Boolean.toString(getBackEnd().getInstaller().getStdErrEnabled()));
		}

		// No-VM builds search for a VM unless the search option is 13. A bundled-VM build points
		// at $JAVAROOT/jre.zip, the entry that the web archive adds.
		if (getTarget().isBuildNoVM() && !withVm) {
			plist.setBundledVmPath("");
			if (getTarget().getWithoutVmSearchOption() == 13) {
				plist.setSearchForVm("false");
			} else {
				plist.setSearchForVm("true");
			}
		} else if (getTarget().isBuildWithVM() && withVm) {
			plist.setBundledVmPath("$JAVAROOT/jre.zip");
			plist.setSearchForVm("false");
		}
		plist.writeFooter();
	}

	/**
	 * Heap sizes without an 'm' are read as a byte count and turned into whole megabytes, so
	 * "67108864" becomes "64m". A count under 1048576 gives "0m". Text that is not an int,
	 * including values above 2147483647, falls back to defaultSize plus "m", so "abc" with
	 * defaultSize "48" gives "48m". Any value containing an 'm' is passed through unchanged.
	 */
	public String formatHeapSize(String arg, String defaultSize) {
		StringBuffer buf = new StringBuffer();
		// The test is for a lowercase 'm' only. "64M" has none, fails parseInt and becomes the
		// default, so ("64M", "48") gives "48m".
		if (arg.indexOf('m') == -1) {
			try {
				// Integer division truncates: "100000000" gives 97656, then 95, so "95m". A
				// negative count such as "-1048576" gives "-1m".
				buf.append(Integer.parseInt(arg) / 1024 / 1024);
				buf.append('m');
			} catch (NumberFormatException nfe) {
				buf.append(defaultSize + "m");
			}
		} else {
			buf.append(arg);
		}
		return buf.toString();
	}

	/**
	 * The stream is not closed here; each caller closes it or closes the zip entry after the call.
	 */
	public void writeInfoPlist(OutputStream outputStream, boolean authenticating, boolean isCdInstaller) throws IOException {
		fillInfoPlist(new InfoDotPlist(outputStream), authenticating, isCdInstaller);
	}

	// Shortens the file name to at most 31 characters, keeping the extension.
	public static String truncateFileName(String s) {
		String zipPath = ZGUtil.makeZipArchivePath(s, null);
		final int maxLength = 31;
		// A null path is returned as null, and paths of 31 characters or fewer are returned as
		// normalised.
		if (zipPath == null || zipPath.length() <= maxLength) {
			return zipPath;
		}
		int dot = zipPath.lastIndexOf('.');
		if (dot != -1) {
			String extension = zipPath.substring(dot);
			// The name part is cut so that name plus extension makes exactly 31. A 40-character
			// "abcdefghijklmnopqrstuvwxyz0123456789.png" keeps its first 27 characters and ".png".
			String name = zipPath.substring(0, maxLength - extension.length());
			StringBuffer buf = new StringBuffer();
			buf.append(name);
			buf.append(extension);
			return buf.toString();
		}
		// Without a dot, the first 31 characters are kept.
		return zipPath.substring(0, maxLength);
	}

	/*
	 * Adds an empty directory entry so that the localized lproj directory is
	 * created on extraction.
	 */
	private void addLocaleDirectory(ZipOutputStream zipOS, String path) throws IOException {
		String zipPath = ZGUtil.makeZipArchivePath(path, null);
		// ZipEntry treats a name that ends in "/" as a directory, which is why the slash is added.
		ZipEntry entry = new ZipEntry(zipPath + "/");
		zipOS.putNextEntry(entry);
		zipOS.closeEntry();
	}

	@Override
	public void prepareInstallerData() throws IOException {
		// A default location under the web build folder's InstallerData. bindResources later
		// replaces it with the back end's zip.
		setWebInstallerZip(new BuildFile(getWebBuildDir().getPath() + File.separator + "InstallerData", "Execute.zip"));
	}

	@Override
	public void bindResources() throws IOException, BuildException {
		super.bindResources();
		// Runs after the parent's binding, so the back end's web Execute.zip wins over the path
		// set in prepareInstallerData.
		setWebInstallerZip(getBackEnd().getWebExecuteZip());
	}

	@Override
	public void build(boolean withVM) throws IOException, BuildException {
		// Only true changes the field. A call with false keeps whatever an earlier build(true)
		// set.
		if (withVM) {
			withVm = withVM;
		}
		buildMacWebInstaller();
	}

	@Override
	public void prepareCdInstallerData() throws IOException {
		// A default location under the CD build folder's InstallerData. bindCdResources replaces
		// it after the parent's binding.
		setCdInstallerZip(new BuildFile(getCdBuildDir().getPath() + File.separator + "InstallerData", "Execute.zip"));
	}

	@Override
	public void bindCdResources() throws IOException, BuildException {
		super.bindCdResources();
		setCdInstallerZip(getBackEnd().getCdExecuteZip());
	}

	@Override
	public void buildCdInstaller(boolean mergeAll, boolean includePDFs) throws IOException {
		buildMacCdInstaller();
	}

	/**
	 * Reports the cause and marks both the web and CD no-VM build logs as FAILURE for this target.
	 */
	private void reportBuildFailure(Exception e) {
		IAStatement statement = new IAStatement(IAResourceBundle.getValue("Designer.Build.BuildInstaller.genPlatformVMInstallerError"));
		statement.setVariable("#PLATFORM#", getPlatformName());
		getBackEnd().reportException(e, statement.toString());
		writeBuildLog(getTarget().getPlatformType().getBuildLogWebNoVmName(), getBuildLocation(), "FAILURE", getBackEnd().getProjectPath());
		writeBuildLog(getTarget().getPlatformType().getBuildLogCdNoVmName(), getBuildLocation(), "FAILURE", getBackEnd().getProjectPath());
	}

	/**
	 * Scans every configured target, not just this builder's. The result is true if any target has
	 * a type other than 2 with either VM option set, or has search option 13. An empty target list
	 * gives false.
	 */
	private boolean hasVmTargets() {
		boolean hasBundledJRETargets = false;
		BuildTarget bt = null;
		Vector targets = buildConfiguration.getBuildTargets();
		for (Enumeration e = targets.elements(); e.hasMoreElements();) {
			bt = (BuildTarget) e.nextElement();
			if (bt.getType() != 2 && (bt.getBuildNoVM() || bt.getBuildWithVM())) {
				hasBundledJRETargets = true;
			} else if (bt.getWithoutVmSearchOption() == 13) {
				hasBundledJRETargets = true;
			}
		}
		return hasBundledJRETargets;
	}
}
