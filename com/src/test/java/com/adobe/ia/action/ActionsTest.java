/*
 * Runs InstallData and StartServersAction through InstallerRuntime.run in install and uninstall
 * mode, with installer variables pointing into a temporary folder that holds two instances, a and
 * b, plus hot-fix update, document and library data. The tests check that install copies each kind
 * of data into every listed instance, that the J2EE type touches only the default instance, that
 * uninstall empties the hot-fix folder and restores backups, and that the control scripts run for
 * the instances named.
 */
package com.adobe.ia.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zerog.ia.api.pub.InstallerRuntime;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the actions as the installer runtime does, through its stand-in.
 */
public class ActionsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creates parent folders first, so nested paths like data/updates/hf.jar need no setup.
	 */
	private File file(String path, String text) throws Exception {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	private String path(String p) {
		return new File(tmp.getRoot(), p).getPath();
	}

	/** Two instances, a (the default) and b, listed in the instances file, and the update data. */
	private Properties variables() throws Exception {
		file("servers.xml", "<servers><server><name>a</name><directory>" + path("a") + "</directory></server>"
				+ "<server><name>b</name><directory>" + path("b") + "</directory></server></servers>");
		file("data/updates/hf.jar", "U");
		file("data/doc/CFIDE/admin.cfm", "D");
		file("data/lib/new.jar", "L");
		Properties v = new Properties();
		v.setProperty("SERVER_INST_XML", path("servers.xml"));
		v.setProperty("INSTALLER_TYPE_1", "SERVER");
		v.setProperty("J2EE_CONST", "J2EE");
		v.setProperty("CF_DEF_INST_NAME", "a");
		v.setProperty("CF_INSTANCE_ROOT", path("a"));
		v.setProperty("UPDATES_DATA_DIR", path("data/updates"));
		v.setProperty("DOC_DATA_DIR", path("data/doc"));
		v.setProperty("CFUSION_DATA_DIR", path("data/lib"));
		// The list has an empty entry between a and b; the install test still expects both a and b
		// to get the data.
		v.setProperty("INSTANCE_LIST", "a,,b");
		// Every target path names instance a; the install test expects the same relative paths
		// under b as well.
		v.setProperty("UPDATES_HOTFIX", path("a/hf-updates/hf-1"));
		v.setProperty("DOC_ROOT", path("a/wwwroot"));
		v.setProperty("LIB_HOTFIX", path("a/lib"));
		v.setProperty("DEST_UPDATES_FILE", path("a/hf-updates/updates.xml"));
		v.setProperty("USER_MAGIC_FOLDER_5", path("a/backup-hf-1"));
		v.setProperty("WEBROOT_BACKUP_DIR", path("a/backup-hf-1/wwwroot"));
		v.setProperty("STARTSTOP_SERVER_LIST", "a,b");
		v.setProperty("IS_WINDOWS", "false");
		return v;
	}

	@Test
	public void installCopiesIntoEveryListedInstance() throws Exception {
		File updates = file("b/hf-updates/updates.xml", "<u/>");
		// Read-only before install; the final assertion expects others-write on it afterwards.
		updates.setReadOnly();
		InstallerRuntime.run("install", InstallData.class.getName(), variables());
		for (String inst : new String[] {"a", "b"}) {
			assertTrue(new File(path(inst + "/hf-updates/hf-1/hf.jar")).isFile());
			assertTrue(new File(path(inst + "/wwwroot/CFIDE/admin.cfm")).isFile());
			assertTrue(new File(path(inst + "/lib/new.jar")).isFile());
		}
		assertTrue(Files.getPosixFilePermissions(updates.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
	}

	@Test
	public void j2eeInstallUsesTheDefaultInstanceAlone() throws Exception {
		Properties v = variables();
		v.setProperty("INSTALLER_TYPE_1", "J2EE");
		v.setProperty("INSTANCE_LIST", "a");
		// With the instances file missing, only the default instance a gets the library and b is
		// never created.
		v.setProperty("SERVER_INST_XML", path("missing.xml"));
		InstallerRuntime.run("install", InstallData.class.getName(), v);
		assertTrue(new File(path("a/lib/new.jar")).isFile());
		assertFalse(new File(path("b")).exists());
	}

	@Test
	public void uninstallRemovesHotFixAndRestoresBackups() throws Exception {
		file("b/hf-updates/hf-1/hf.jar", "U");
		file("b/wwwroot/index.cfm", "new");
		file("b/backup-hf-1/wwwroot/index.cfm", "old");
		file("b/backup-hf-1/lib/cf.jar", "old lib");
		InstallerRuntime.run("uninstall", InstallData.class.getName(), variables());
		// The hot-fix folder stays but is empty, while the web root and lib come back from b's
		// backup folder.
		assertEquals(0, new File(path("b/hf-updates/hf-1")).list().length);
		assertEquals("old", new String(Files.readAllBytes(new File(path("b/wwwroot/index.cfm")).toPath()), "UTF-8"));
		assertTrue(new File(path("b/lib/cf.jar")).isFile());
	}

	@Test
	public void startServersRunsEachInstanceControlScript() throws Exception {
		Properties v = variables();
		for (String inst : new String[] {"a", "b"}) {
			File script = new File(path(inst + "/bin/coldfusion"));
			script.getParentFile().mkdirs();
			// Copies the control script from a stubs folder beside the working directory into each
			// instance's bin.
			Files.copy(new File("../stubs/instance/bin/coldfusion").toPath(), script.toPath());
		}
		InstallerRuntime.run("install", StartServersAction.class.getName(), v);
		v.setProperty("STARTSTOP_SERVER_LIST", "b");
		InstallerRuntime.run("uninstall", StartServersAction.class.getName(), v);
		// Install ran for a and b, uninstall for b alone, so a's started file has one line and b's
		// has two.
		assertEquals(1, Files.readAllLines(new File(path("a/started")).toPath()).size());
		assertEquals(2, Files.readAllLines(new File(path("b/started")).toPath()).size());
	}
}
