/*
 * Tests the installer's file helpers in CopyUtils, and WebEntityResolver, against real files in a
 * JUnit temporary folder. JUnit makes a new folder and a new test instance, and with it a new
 * proxy, for each test, so no test sees another's files. The helpers file, read and path build,
 * read and name files under that folder. logOf captures standard output, so a test can check what
 * a helper logged.
 */
package com.adobe.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zerog.ia.api.pub.InstallerProxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CopyUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final InstallerProxy proxy = new InstallerProxy(new Properties());

	/**
	 * Writes the text as UTF-8 under the temporary folder and returns the file; an empty text
	 * gives an empty file.
	 */
	private File file(String path, String text) throws Exception {
		File f = new File(tmp.getRoot(), path);
		// Files.write does not make folders, so nested names such as src/sub/b.txt need their
		// parents made first.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	private String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/**
	 * Only names a path and creates nothing, so it also names targets that must not exist.
	 */
	private String path(String p) {
		return new File(tmp.getRoot(), p).getPath();
	}

	/** What the installer log (the console) received while the action ran. */
	private String logOf(Runnable action) {
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Auto-flush pushes each println into the buffer before the buffer is read.
		System.setOut(new PrintStream(log, true));
		try {
			action.run();
		} finally {
			// Restoring in finally keeps output from staying captured when the action throws.
			System.setOut(out);
		}
		return log.toString();
	}

	@Test
	public void copiesFilesAndFolders() throws Exception {
		file("src/a.txt", "A");
		file("src/sub/b.txt", "B");
		// copyFile takes the whole target name, copyFileToFolder keeps the source's name inside
		// the folder, and copyFolder makes new/dest, with its parent, and copies the subtree.
		CopyUtils.copyFile(path("src/a.txt"), path("out/a-copy.txt"), proxy);
		CopyUtils.copyFileToFolder(path("src/a.txt"), path("out"), proxy);
		CopyUtils.copyFolder(path("src"), path("new/dest"), proxy);
		assertEquals("A", read(new File(path("out/a-copy.txt"))));
		assertEquals("A", read(new File(path("out/a.txt"))));
		assertTrue(new File(path("new/dest")).isDirectory());
		assertEquals("B", read(new File(path("new/dest/sub/b.txt"))));
	}

	@Test
	public void copyErrorsReachTheLogWithTheirLevel() throws Exception {
		file("src/PDFgServlet.txt", "P");
		file("src/a.txt", "A");
		file("plain", "");
		// "plain" is a file, so no folder can be made under it and each copy fails.
		String log = logOf(() -> CopyUtils.copyFile(path("src/a.txt"), path("plain/a.txt"), proxy));
		// An ordinary file name is logged with level 96, while PDFgServlet.txt is logged with 98;
		// a missing source logs nothing at all.
		assertTrue(log, log.contains("Error (96)"));
		log = logOf(() -> CopyUtils.copyFile(path("src/PDFgServlet.txt"), path("plain/PDFgServlet.txt"), proxy));
		assertTrue(log, log.contains("Error (98)"));
		assertEquals("", logOf(() -> CopyUtils.copyFile(path("src/missing"), path("plain/x"), proxy)));
	}

	@Test
	public void movesFilesAndFolders() throws Exception {
		file("a.txt", "A");
		file("taken.txt", "T");
		// Moving onto an existing file changes nothing: the target keeps T and the source stays.
		CopyUtils.moveFile(path("a.txt"), path("taken.txt"), proxy);
		assertEquals("T", read(new File(path("taken.txt"))));
		assertTrue(new File(path("a.txt")).exists());
		CopyUtils.moveFile(path("a.txt"), path("b.txt"), proxy);
		// moveFileToNewFilePath makes the missing folder "moved".
		CopyUtils.moveFileToNewFilePath(path("b.txt"), path("moved/c.txt"), proxy);
		assertFalse(new File(path("b.txt")).exists());
		assertEquals("A", read(new File(path("moved/c.txt"))));

		file("folder/x.txt", "X");
		// moveFolderToFolder puts the folder itself inside the target, as into/folder.
		CopyUtils.moveFolderToFolder(path("folder"), path("into"), proxy);
		assertEquals("X", read(new File(path("into/folder/x.txt"))));
		file("merge/y.txt", "Y");
		// moveFilesToFolder moves the contents of merge straight into the target and then removes
		// merge.
		CopyUtils.moveFilesToFolder(path("merge"), path("into"), proxy);
		assertEquals("Y", read(new File(path("into/y.txt"))));
		assertFalse(new File(path("merge")).exists());
	}

	@Test
	public void deletesAndCleans() throws Exception {
		file("d/sub/a.txt", "A");
		file("f.txt", "F");
		file("fd/x.txt", "X");
		file("c/sub/b.txt", "B");
		file("o/top.txt", "T");
		file("o/sub/deep/e.txt", "E");
		CopyUtils.deleteDir(path("d"), proxy);
		CopyUtils.deleteFile(path("f.txt"), proxy);
		// deleteFile also removes a folder, together with its contents.
		CopyUtils.deleteFile(path("fd"), proxy);
		CopyUtils.cleanUpDir(path("c"), proxy);
		CopyUtils.cleanUpOnlyFilesInDir(path("o"), proxy);
		assertFalse(new File(path("d")).exists());
		assertFalse(new File(path("f.txt")).exists());
		assertFalse(new File(path("fd")).exists());
		assertEquals(0, new File(path("c")).list().length);
		// cleanUpDir empties c but keeps it. cleanUpOnlyFilesInDir removes files at every depth
		// and keeps the folders, so the listing of o holds only o/sub and o/sub/deep.
		assertEquals(Arrays.asList(new File(path("o/sub")), new File(path("o/sub/deep"))), CopyUtils.getFileListing(new File(path("o"))));
	}

	@Test
	public void copyDirectoryThenSetFilePermPutsReadOnlyBack() throws Exception {
		file("src/a.txt", "new");
		file("src/sub/b.txt", "B");
		File old = file("dst/a.txt", "old");
		CopyUtils copier = new CopyUtils();
		copier.copyDirectory(new File(path("src")), new File(path("dst")), proxy);
		assertEquals("new", read(old));
		assertEquals("B", read(new File(path("dst/sub/b.txt"))));
		// copyDirectory overwrites a.txt and records, in filelist, whether each target could be
		// written.
		assertEquals(old.canWrite(), copier.filelist.get(old));
		// As a user without write access to the target would have found it.
		copier.filelist.put(old, false);
		// The same mark is set on the folder dst/sub.
		copier.filelist.put(new File(path("dst/sub")), false);
		// setFilePerm removes owner write from each entry marked false. Per the checks below, it
		// logs the folder's path but not the file's.
		String log = logOf(() -> copier.setFilePerm(proxy));
		// POSIX permissions are read here, so this test needs a POSIX file system.
		assertFalse(Files.getPosixFilePermissions(old.toPath()).contains(PosixFilePermission.OWNER_WRITE));
		assertFalse(Files.getPosixFilePermissions(new File(path("dst/sub")).toPath()).contains(PosixFilePermission.OWNER_WRITE));
		assertTrue(log, log.contains(path("dst/sub")));
		assertFalse(log, log.contains(old.getPath()));
	}

	@Test
	public void listsSortedAndFiltered() throws Exception {
		file("l/a2", "");
		file("l/a/b.txt", "");
		file("l/c.log", "");
		// The listing goes depth first in name order: l/a, then its content, then l/a2. Folders
		// are listed along with files.
		assertEquals(Arrays.asList(new File(path("l/a")), new File(path("l/a/b.txt")), new File(path("l/a2")), new File(path("l/c.log"))),
				CopyUtils.getFileListing(new File(path("l"))));
		// The filter decides which entries are kept; here only c.log is.
		List<File> logs = CopyUtils.getFileListing(new File(path("l")), f -> f.getName().endsWith(".log"));
		assertEquals(Arrays.asList(new File(path("l/c.log"))), logs);
	}

	@Test
	public void validateDirectoryThrowsByKind() throws Exception {
		try {
			// A null directory gives IllegalArgumentException.
			CopyUtils.validateDirectory(null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			// A path that does not exist gives FileNotFoundException.
			CopyUtils.validateDirectory(new File(path("missing")));
			fail();
		} catch (FileNotFoundException expected) {
		}
		try {
			// A plain file gives IllegalArgumentException; an existing folder passes without
			// error.
			CopyUtils.validateDirectory(file("plain", ""));
			fail();
		} catch (IllegalArgumentException expected) {
		}
		CopyUtils.validateDirectory(tmp.getRoot());
	}

	@Test
	public void updateFileModes() throws Exception {
		File f = file("jvm.config", "java.args=-Xmx512m\nname=cfusion\n");
		String nl = System.lineSeparator();
		// Only the line holding the key java.args has -Xmx512m replaced. The file is written back
		// with the platform's line separator.
		CopyUtils.updateFile(f.getPath(), "-Xmx512m", "-Xmx1024m", "java.args", true, false, "cfusion", "cfusion");
		assertEquals("java.args=-Xmx1024m" + nl + "name=cfusion" + nl, read(f));
		// The key is not in the file, so nothing changes.
		CopyUtils.updateFile(f.getPath(), "-Xmx1024m", "-Xmx2g", "absent", true, false, "cfusion", "cfusion");
		assertTrue(read(f).contains("-Xmx1024m"));
		// With the fifth argument false, "id=1" plus a line end goes in before "name=". The
		// second, identical call adds nothing, so id=1 appears once.
		CopyUtils.updateFile(f.getPath(), "name=", "id=1" + nl + "name=", "id=1", false, false, "cfusion", "cfusion");
		CopyUtils.updateFile(f.getPath(), "name=", "id=1" + nl + "name=", "id=1", false, false, "cfusion", "cfusion");
		assertEquals("java.args=-Xmx1024m" + nl + "id=1" + nl + "name=cfusion" + nl, read(f));
		CopyUtils.updateFile(f.getPath(), "x", "y", "x", true, true, "cfusion", "cfusion1");
		// Renaming cfusion to cfusion1 twice still ends with cfusion1, not cfusion11.
		CopyUtils.updateFile(f.getPath(), "x", "y", "x", true, true, "cfusion", "cfusion1");
		assertTrue(read(f).endsWith("name=cfusion1" + nl));
		// A missing file is not created.
		CopyUtils.updateFile(path("missing.config"), "x", "y", "x", true, false, "cfusion", "cfusion");
		assertFalse(new File(path("missing.config")).exists());
	}

	@Test
	public void updateContextXMLAddsDeltaManagerOnce() throws Exception {
		File f = file("inst2/conf/context.xml", "<Context>\n<Manager pathname=\"\" />\n</Context>\n");
		// The path names the cfusion instance, yet the file changed is under inst2: the instance
		// folder in the path is swapped for the new name.
		CopyUtils.updateContextXML(path("cfusion/conf/context.xml"), "cfusion", "inst2");
		String once = read(f);
		// A commented DeltaManager element goes after the Manager line, joined with \r\n.
		assertTrue(once, once.contains("<Manager pathname=\"\" />\r\n<!--<Manager notifyListenersOnReplication=\"true\" className=\"org.apache.catalina.ha.session.DeltaManager\""));
		CopyUtils.updateContextXML(f.getPath(), "cfusion", "cfusion");
		// The second run only turns the line ends into the platform's.
		assertEquals(once.replace("\r", ""), read(f).replace("\r", ""));
		File without = file("inst3/conf/context.xml", "<Context>\n</Context>\n");
		// Without a Manager element, the file is left byte for byte as it was.
		CopyUtils.updateContextXML(without.getPath(), "cfusion", "cfusion");
		assertEquals("<Context>\n</Context>\n", read(without));
	}

	@Test
	public void updateWebXmlAddsUpperCaseMappingsOnce() throws Exception {
		File dtd = new File(path("WEB-INF/web-app_2_3.dtd"));
		dtd.getParentFile().mkdirs();
		Files.copy(getClass().getResourceAsStream("/web-app_2_3.dtd"), dtd.toPath());
		String original = "<?xml version=\"1.0\"?>\n<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\" \"http://java.sun.com/dtd/web-app_2_3.dtd\">\n"
				+ "<web-app><servlet-mapping id=\"coldfusion_mapping_24\"><servlet-name>CfmServlet</servlet-name><url-pattern>*.CFML/*</url-pattern></servlet-mapping></web-app>";
		File web = file("WEB-INF/web.xml", original);
		CopyUtils.updateWebXml(web.getPath());
		String once = read(web);
		// One mapping before and six after: split gives the count plus one, so five upper-case
		// mappings were added.
		assertEquals(6, once.split("<servlet-mapping").length - 1);
		assertTrue(once.contains("<url-pattern>*.Cfc/*</url-pattern>"));
		assertTrue(once.contains("-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN"));
		// The original text is kept in web.xml.bak before rewriting.
		assertEquals(original, read(new File(path("WEB-INF/web.xml.bak"))));
		CopyUtils.updateWebXml(web.getPath());
		// A second run leaves the file unchanged.
		assertEquals(once, read(web));
	}

	@Test
	public void entityResolverUsesPublicIdOrBareSystemName() throws Exception {
		Properties p = new Properties();
		p.setProperty("-//PUB//EN", "/local/pub.dtd");
		p.setProperty("sys.dtd", "/local/sys.dtd");
		WebEntityResolver resolver = new WebEntityResolver(p);
		// A mapped public id wins over the system id. The expected "file:/local/..." is the URI
		// form of an absolute Unix path.
		assertEquals("file:/local/pub.dtd", resolver.resolveEntity("-//PUB//EN", "http://host/other.dtd").getSystemId());
		// With no public id, only the last part of the system id, sys.dtd, is looked up.
		assertEquals("file:/local/sys.dtd", resolver.resolveEntity(null, "http://host/dtd/sys.dtd").getSystemId());
		// Neither id is mapped, so null leaves the entity to the parser.
		assertNull(resolver.resolveEntity("-//OTHER//EN", "http://host/other.dtd"));
	}

	@Test
	public void ajpSecretFilledOnlyWhereMissing() throws Exception {
		File f = file("server.xml", "<Server><Service>"
				+ "<Connector protocol=\"AJP/1.3\" port=\"8012\"/>"
				+ "<Connector protocol=\"ajp/1.3\" port=\"8013\" secret=\"\"/>"
				+ "<Connector protocol=\"AJP/1.3\" port=\"8014\" secret=\"KEEP\"/>"
				+ "<Connector protocol=\"AJP/1.3\" port=\"8015\" requiredsecret=\"R\"/>"
				+ "<Connector protocol=\"HTTP/1.1\" port=\"8500\"/>"
				+ "</Service></Server>");
		assertTrue(CopyUtils.updateColdfusionAJPSecret(f.getPath()));
		String xml = read(f);
		// Index 0 is the text before the first Connector, so indexes 1 to 5 follow ports 8012 to
		// 8015 and then 8500.
		String[] connectors = xml.split("<Connector");
		// A connector without a secret gets one of 36 upper-case hex digits and dashes.
		assertTrue(connectors[1].matches("(?s).*secret=\"[0-9A-F-]{36}\".*"));
		// The protocol match ignores case, and an empty secret counts as missing.
		assertTrue(connectors[2].matches("(?s).*secret=\"[0-9A-F-]{36}\".*"));
		// Each connector gets its own value.
		assertNotEquals(connectors[1], connectors[2]);
		assertTrue(connectors[3].contains("secret=\"KEEP\""));
		// A connector that already has requiredsecret gets no secret.
		assertFalse(connectors[4].contains(" secret="));
		assertFalse(connectors[5].contains("secret"));
		// A file that is not XML makes the method return false.
		assertFalse(CopyUtils.updateColdfusionAJPSecret(file("notxml", "not xml").getPath()));
	}
}
