/*
 * Copies the sample project into a temporary folder, appends keys to its project.properties, and
 * either runs BuildEngine.main over it or drives MacOSXInstallerBuilder directly. Results are
 * checked by listing and reading entries of the web Setup zips, including archives nested in them,
 * and files of the cd bundle tree under the output folder. Covered are the plain and bundled-VM
 * web installers, the cd layout and relauncher heap settings, the authenticator wrapper, code
 * signing with a keytool-made keystore, Info.plist options, and the helpers formatHeapSize and
 * truncateFileName.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zerog.ia.designer.build.BuildConfiguration;
import com.zerog.ia.designer.build.BuildTarget;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Builds the sample project in stubs/ as the build engine's stand-in does.
 */
public class MacOSXInstallerBuilderTest {
	/**
	 * Prefix of the bundle's Contents folder; authenticated builds nest a second copy of it under
	 * Resources.
	 */
	private static final String APP = "Setup.app/Contents/";
	private static final String JAVA = APP + "Resources/Java/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File project;
	private File out;

	@Before
	public void copySampleProject() throws Exception {
		Path sample = new File("../stubs/sample-project").toPath();
		project = tmp.newFolder("project");
		// Files.walk lists each folder before its contents, so targets exist in time;
		// REPLACE_EXISTING lets the walk's first item, the root, land on the folder newFolder
		// already made.
		for (Path from : (Iterable<Path>) Files.walk(sample)::iterator) {
			Files.copy(from, project.toPath().resolve(sample.relativize(from).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		// Tell the blank launchers apart.
		Files.write(new File(project, "resources/launcher/JavaApplicationStub").toPath(), "stub".getBytes());
		Files.write(new File(project, "resources/launcher/InstallAnywhereMacLauncher").toPath(), "launcher".getBytes());
		// Not created here; the build makes it, which lets tests assert it stays absent.
		out = new File(tmp.getRoot(), "out");
	}

	/** Sets project keys; later keys win. */
	private void set(String... lines) throws Exception {
		// Opened in append mode, so keys go after the sample's own and a later set call can
		// override an earlier one.
		FileWriter w = new FileWriter(new File(project, "project.properties"), true);
		for (String line : lines) {
			w.write(line + "\n");
		}
		w.close();
	}

	private void build() throws Exception {
		// Runs the whole build with the project file and the output folder as arguments.
		BuildEngine.main(new String[] {new File(project, "project.properties").getPath(), out.getPath()});
	}

	private MacOSXInstallerBuilder builder() throws Exception {
		// Re-reads the project file on each call, so keys set between calls take effect for the
		// next builder.
		ProjectFile p = new ProjectFile(new File(project, "project.properties"));
		BuildTarget target = new BuildTarget(p);
		return new MacOSXInstallerBuilder(target, "en", new BuildBackEnd(p), new BuildFile(out), new BuildConfiguration(p, target));
	}

	private List<String> entries(File zip) throws Exception {
		List<String> names = new ArrayList<String>();
		ZipFile z = new ZipFile(zip);
		// Names come in the archive's stored order, which the tests compare exactly.
		for (ZipEntry e : Collections.list(z.entries())) {
			names.add(e.getName());
		}
		z.close();
		return names;
	}

	private byte[] bytes(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		StreamCopier.copyAndClose(in, b);
		return b.toByteArray();
	}

	private String read(File zip, String entry) throws Exception {
		ZipFile z = new ZipFile(zip);
		try {
			// A missing entry makes getEntry return null and the read fails instead of returning
			// text.
			return new String(bytes(z.getInputStream(z.getEntry(entry))), "UTF-8");
		} finally {
			z.close();
		}
	}

	private List<String> entriesOfZipIn(File zip, String entry) throws Exception {
		ZipFile z = new ZipFile(zip);
		// Reads a nested archive straight from the outer one, without extracting it to disk.
		ZipInputStream inner = new ZipInputStream(z.getInputStream(z.getEntry(entry)));
		List<String> names = new ArrayList<String>();
		for (ZipEntry e; (e = inner.getNextEntry()) != null;) {
			names.add(e.getName());
		}
		z.close();
		return names;
	}

	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(out, path).toPath()), "UTF-8");
	}

	@Test
	public void webInstallerWithoutVm() throws Exception {
		build();
		File zip = new File(out, "web/Setup.zip");
		// The exact order matters: bundle files first, then the Java resources, with the localized
		// folders as directory entries at the end.
		assertEquals(Arrays.asList(APP + "PkgInfo", APP + "Info.plist", APP + "Resources/InfoPlist.strings", APP + "MacOS/Setup",
				APP + "Resources/SelfExtractor.icns", JAVA + "Execute.zip", JAVA + "InstalledMedias.properties", JAVA + "MediaFiles.properties",
				JAVA + "Disk1/Resource1.zip", JAVA + "Disk1/MediaId.properties", JAVA + "IAClasses.zip", JAVA + "installscript.zip",
				APP + "Resources/en.lproj/", APP + "Resources/de.lproj/"), entries(zip));
		assertEquals("APPL????", read(zip, APP + "PkgInfo"));
		// By default the bundle's executable is the launcher, not the Java stub.
		assertEquals("launcher", read(zip, APP + "MacOS/Setup"));
		assertEquals(Arrays.asList("uninstallmanifest.txt", "laxmanifest.txt"), entriesOfZipIn(zip, JAVA + "installscript.zip"));
		String plist = read(zip, APP + "Info.plist");
		assertTrue(plist, plist.contains("<key>CFBundleExecutable</key>\n\t<string>Setup</string>"));
		assertTrue(plist, plist.contains("<key>CFBundleIdentifier</key>\n\t<string>iainstall.com.example.sample</string>"));
		assertTrue(plist, plist.contains("<string>com.zerog.lax.LAX</string>"));
		// With no VM keys set, SearchForVM is true and no withVM archive is built.
		assertTrue(plist, plist.contains("<key>SearchForVM</key>\n\t\t<string>true</string>"));
		assertTrue(plist, plist.endsWith("</dict>\n</plist>\n"));
		assertTrue(read(zip, APP + "Resources/InfoPlist.strings").contains("CFBundleIdentifier = \"iainstall.com.example.sample\";"));
		assertFalse(new File(out, "web/Setup_withVM.zip").exists());
	}

	@Test
	public void javaStubOnlyWithSearchOption13AndNoVm() throws Exception {
		set("target.withoutVmSearchOption=13", "target.buildWithVM=true");
		build();
		// Option 13 swaps in the Java stub for the no-VM archive and turns SearchForVM off, while
		// the VM archive keeps the launcher.
		assertEquals("stub", read(new File(out, "web/Setup.zip"), APP + "MacOS/Setup"));
		assertEquals("launcher", read(new File(out, "web/Setup_withVM.zip"), APP + "MacOS/Setup"));
		assertTrue(read(new File(out, "web/Setup.zip"), APP + "Info.plist").contains("<key>SearchForVM</key>\n\t\t<string>false</string>"));
	}

	@Test
	public void webInstallerWithBundledVm() throws Exception {
		set("target.buildNoVM=false", "target.buildWithVM=true");
		build();
		File zip = new File(out, "web/Setup_withVM.zip");
		// The bundled VM travels as jre.zip, named in BundledVMPath through $JAVAROOT and flagged
		// by the lax.bundled.vm property; with buildNoVM off the plain zip is absent.
		assertEquals(Arrays.asList("jre/bin/java", "jre/lib/rt.jar"), entriesOfZipIn(zip, JAVA + "jre.zip"));
		String plist = read(zip, APP + "Info.plist");
		assertTrue(plist, plist.contains("<key>BundledVMPath</key>\n\t\t<string>$JAVAROOT/jre.zip</string>"));
		assertTrue(plist, plist.contains("<key>SearchForVM</key>\n\t\t<string>false</string>"));
		assertTrue(plist, plist.contains("<key>lax.bundled.vm</key>\n\t\t\t<string>true</string>"));
		assertFalse(new File(out, "web/Setup.zip").exists());
	}

	@Test
	public void cdInstaller() throws Exception {
		build();
		// The cd installer is written as a loose bundle tree instead of a zip.
		String[] files = {"PkgInfo", "Info.plist", "MacOS/Setup", "Resources/InfoPlist.strings", "Resources/SelfExtractor.icns", "Resources/Java/Execute.zip",
				"Resources/Java/InstalledMedias.properties", "Resources/Java/MediaFiles.properties", "Resources/Java/IAClasses.zip", "Resources/Java/installscript.zip"};
		for (String file : files) {
			assertTrue(file, new File(out, "cd/" + APP + file).isFile());
		}
		assertTrue(new File(out, "cd/" + APP + "Resources/de.lproj").isDirectory());
		String relauncher = read("cd/" + JAVA + "relauncher.properties");
		// The relauncher keeps the project's heap in bytes, 67108864 here, and the cd plist names
		// the relauncher class.
		assertTrue(relauncher, relauncher.contains("application.name=Setup") && relauncher.contains("heap.initial=67108864"));
		assertTrue(read("cd/" + APP + "Info.plist").contains("<string>com.zerog.util.relaunchers.MacOSXRelauncher</string>"));

		// Without heap sizes in the project, the relauncher gets the Info.plist's defaults.
		File file = new File(project, "project.properties");
		// The pattern drops both the build.minHeap= and build.maxHeap= lines; building into out2
		// then shows the relauncher taking 16m and 48m.
		Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), "UTF-8").replaceAll("build\\.m..Heap=.*\n", "").getBytes("UTF-8"));
		out = new File(tmp.getRoot(), "out2");
		build();
		relauncher = read("cd/" + JAVA + "relauncher.properties");
		assertTrue(relauncher, relauncher.contains("heap.initial=16m") && relauncher.contains("heap.max=48m"));
	}

	@Test
	public void authenticatorNestsTheInstaller() throws Exception {
		set("build.authentication=true", "build.authentication.showGUI=true", "target.withoutVmSearchOption=13", "installer.oldStyle=true");
		build();
		File zip = new File(out, "web/Setup.zip");
		List<String> names = entries(zip);
		// Path of the installer bundle nested inside the authenticator's Resources folder.
		String inner = APP + "Resources/" + APP;
		for (String name : new String[] {APP + "MacOS/SampleProduct_PRE_10_4", APP + "MacOS/SampleProduct", APP + "Resources/Authenticator.icns",
				APP + "Resources/background-image-of-the-sam.png", APP + "Resources/panel.png", APP + "Resources/lock.tiff",
				APP + "Resources/en.lproj/Localizable.strings", APP + "Resources/MainMenu.nib/objects.nib", inner + "MacOS/Setup",
				inner + "Resources/Java/Execute.zip", inner + "Resources/Java/installscript.zip"}) {
			assertTrue(name, names.contains(name));
		}
		assertEquals("stub", read(zip, inner + "MacOS/Setup"));
		String script = read(zip, APP + "MacOS/Setup");
		// The nested installer runs the Java stub, while the outer Setup is a script naming both
		// authenticator executables with no @AUTHENTICATION token left.
		assertTrue(script, script.contains("\"$dir/SampleProduct_PRE_10_4\"") && script.contains("\"$dir/SampleProduct\"") && !script.contains("@AUTHENTICATION"));
		String plist = read(zip, APP + "Info.plist");
		// ZGExecutable points from the outer bundle to the nested Setup executable.
		assertTrue(plist, plist.contains("<key>ZGExecutable</key>\n\t<string>Contents/Resources/Setup.app/Contents/MacOS/Setup</string>"));
		// In the zip the background image name is cut to 31 characters with its extension kept, 27
		// plus .png; the cd tree keeps the full name.
		assertTrue(plist, plist.contains("<key>ZGBackgroundImage</key>\n\t<string>background-image-of-the-sam.png</string>"));
		assertTrue(plist, plist.contains("<key>ZGShouldShowGUI</key>\n\t<string>YES</string>"));
		assertTrue(read(zip, APP + "Resources/InfoPlist.strings").contains("Authenticator version 1.2"));

		// The cd build writes the same outer script, and its nested bundle also gets
		// relauncher.properties.
		assertEquals(script, read("cd/" + APP + "MacOS/Setup"));
		assertTrue(new File(out, "cd/" + APP + "Resources/background-image-of-the-sample-installer.png").isFile());
		assertTrue(new File(out, "cd/" + inner + "Resources/Java/relauncher.properties").isFile());
		assertTrue(read("cd/" + APP + "Info.plist").contains("<string>background-image-of-the-sample-installer.png</string>"));
	}

	@Test
	public void authenticationRefusedWithoutVmTargets() throws Exception {
		set("build.authentication=true", "target.buildNoVM=false");
		// warningIssued is static, so it is reset before the build that should set it.
		BuildStatus.warningIssued = false;
		builder().createMacInstaller();
		assertTrue(BuildStatus.warningIssued);
		// Each refused target's build log opens with FAILURE, and neither web nor cd output
		// exists.
		assertEquals("FAILURE", read("MacOSX_Web_NoVM_BuildLog.txt").split("\n")[0]);
		assertEquals("FAILURE", read("MacOSX_CD_NoVM_BuildLog.txt").split("\n")[0]);
		assertFalse(new File(out, "web").exists() || new File(out, "cd").exists());
	}

	@Test
	public void vmTargetsAreThoseOfAnotherTypeWithAVmOrOption13() throws Exception {
		set("build.authentication=true", "target.type=2");
		builder().createMacInstaller();
		// With another target type, the authenticated build still writes a NoVM web log.
		assertTrue(new File(out, "MacOSX_Web_NoVM_BuildLog.txt").exists());
		set("target.withoutVmSearchOption=13");
		// A fresh output folder; the builds with option 13 and then with type 1 and option 0 leave
		// it uncreated.
		out = new File(tmp.getRoot(), "out2");
		builder().createMacInstaller();
		set("target.type=1", "target.withoutVmSearchOption=0");
		builder().createMacInstaller();
		assertFalse(out.exists());
	}

	private void keystore() throws Exception {
		// Makes a PKCS12 keystore with one RSA key under the alias signer in the project folder,
		// with the same password for store and key; keytool must exit with 0.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", new File(project, "signing.p12").getPath(),
				"-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit", "-alias", "signer", "-keyalg", "RSA", "-dname", "CN=Signer").inheritIO().start();
		assertEquals(0, keytool.waitFor());
	}

	@Test
	public void codeSigningOfWebAndCdBundles() throws Exception {
		keystore();
		set("installer.codeSign=true", "build.authentication=true", "target.withoutVmSearchOption=13");
		build();
		List<String> names = entries(new File(out, "web/Setup.zip"));
		// Both the outer and the nested bundle are signed inside the zip, and no extracted
		// Setup.app is left in the web folder.
		assertTrue(names.toString(), names.contains(APP + "_CodeSignature/CodeResources"));
		assertTrue(names.contains(APP + "Resources/" + APP + "_CodeSignature/CodeResources"));
		assertTrue(names.contains(APP + "Resources/" + APP + "MacOS/Setup"));
		assertFalse(new File(out, "web/Setup.app").exists());
		// In the cd tree the signature names the bundle identifier.
		assertTrue(read("cd/" + APP + "_CodeSignature/CodeResources").contains("identifier=iainstall.com.example.sample"));
		assertTrue(new File(out, "cd/" + APP + "Resources/" + APP + "_CodeSignature/CodeResources").isFile());
	}

	@Test
	public void failedExtractionForSigningFailsTheBuildAndKeepsTheArchive() throws Exception {
		keystore();
		set("installer.codeSign=true");
		new File(out, "web").mkdirs();
		// A plain file named Setup.app blocks extraction; the build must keep the zip intact and
		// log FAILURE for the web target.
		Files.write(new File(out, "web/Setup.app").toPath(), "in the way".getBytes());
		build();
		assertTrue(entries(new File(out, "web/Setup.zip")).contains(JAVA + "Execute.zip"));
		assertEquals("FAILURE", read("MacOSX_Web_NoVM_BuildLog.txt").split("\n")[0]);
	}

	@Test
	public void wrongKeystorePasswordLeavesBundlesUnsigned() throws Exception {
		keystore();
		set("installer.codeSign=true", "installer.codeSign.password=wrong");
		build();
		// A wrong keystore password leaves the zip without a signature, yet the cd bundle is still
		// written.
		assertFalse(entries(new File(out, "web/Setup.zip")).contains(APP + "_CodeSignature/CodeResources"));
		assertTrue(new File(out, "cd/" + APP + "Info.plist").isFile());
	}

	@Test
	public void infoPlistOptionsAndDebug() throws Exception {
		set("build.debug=true", "build.remoteDebugger=localhost:8000", "build.installerArguments=-Da=1 -Db=2", "installer.log=true", "installer.stderr=true",
				"build.minHeap=", "build.maxHeap=1g", "build.stderrRedirect=err.log");
		build();
		String web = read(new File(out, "web/Setup.zip"), APP + "Info.plist");
		// Expected VMOptions: heap options, the installer arguments, then the debug flags with the
		// remote debugger address; with an empty minHeap and maxHeap=1g the heap options still
		// read -Xms16m -Xmx48m.
		assertTrue(web, web.contains("<string>-Xms16m -Xmx48m -Da=1 -Db=2 -Xdebug -Xnoagent -Djava.compiler=NONE -Xrunjdwp:transport=dt_socket,server=n,address=localhost:8000</string>"));
		assertTrue(web, web.contains("<key>INCLUDE_DEBUG</key>\n\t\t\t<string>true</string>"));
		assertTrue(web, web.contains("<key>lax.stderr.redirect</key>\n\t\t\t<string>err.log</string>"));
		// Debug flags appear only in the web plist, not the cd one.
		assertFalse(read("cd/" + APP + "Info.plist").contains("-Xdebug"));
	}

	@Test
	public void formatHeapSize() throws Exception {
		MacOSXInstallerBuilder builder = builder();
		// Bytes become whole mebibytes: 67108864 / 1048576 = 64 gives 64m, and 1048575 rounds down
		// to 0m.
		assertEquals("64m", builder.formatHeapSize("67108864", "16"));
		assertEquals("0m", builder.formatHeapSize("1048575", "16"));
		// 2147483648, one above Integer.MAX_VALUE, yields the default 48m; a value already
		// carrying m passes through.
		assertEquals("48m", builder.formatHeapSize("2147483648", "48"));
		assertEquals("512m", builder.formatHeapSize("512m", "16"));
	}

	@Test
	public void truncateFileName() {
		// Names over 31 characters are cut to 31 with the extension kept, 27 characters plus .png;
		// without a dot the first 31 characters stay, and short names and null come back
		// unchanged.
		assertEquals("a-name-that-is-longer-than-.png", MacOSXInstallerBuilder.truncateFileName("a-name-that-is-longer-than-31-characters.png"));
		assertEquals("a-name-without-a-dot-longer-tha", MacOSXInstallerBuilder.truncateFileName("a-name-without-a-dot-longer-than-31"));
		assertEquals("short.png", MacOSXInstallerBuilder.truncateFileName("short.png"));
		assertNull(MacOSXInstallerBuilder.truncateFileName(null));
	}
}
