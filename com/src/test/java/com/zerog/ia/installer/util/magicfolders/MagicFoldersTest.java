/*
 * Drives DesktopMF, PreferencesMF and MacOSXDockMF through platform flags on ZGUtil and system
 * properties, then checks the path each one resolves on construction. Properties named
 * mac.folder.N and windows.folder.N carry the native look-up answers, and user.home steers the
 * Unix case. The method run after each test puts flags and properties back, since both are global
 * to the JVM.
 */
package com.zerog.ia.installer.util.magicfolders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zerog.util.ZGUtil;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MagicFoldersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final String userHome = System.getProperty("user.home");
	/**
	 * Path of the folder registered under 994; the Mac tests expect Desktop and
	 * Library/Preferences built on it.
	 */
	private final String home = MagicFolder.get(994).getPath();

	private void platform(boolean unix, boolean win32, boolean macos, boolean macosx, boolean authenticated) {
		ZGUtil.UNIX = unix;
		ZGUtil.WIN32 = win32;
		ZGUtil.MACOS = macos;
		ZGUtil.MACOSX = macosx;
		ZGUtil.runningAuthenticated = authenticated;
	}

	/** What the native look-ups answer: a path, null for none, "" for a failure. */
	private void locator(String desktop, String preferences, String dock) {
		String[][] answers = {{"mac.folder.16", desktop}, {"mac.folder.981", preferences}, {"mac.folder.1111", dock}};
		for (String[] answer : answers) {
			if (answer[1] == null) {
				System.clearProperty(answer[0]);
			} else {
				System.setProperty(answer[0], answer[1]);
			}
		}
	}

	@After
	public void restore() {
		String os = System.getProperty("os.name");
		// Flags follow os.name: Mac OS X sets both Mac flags, Windows only WIN32, anything else
		// UNIX.
		platform(!os.startsWith("Windows") && !os.startsWith("Mac"), os.startsWith("Windows"), os.startsWith("Mac"), os.startsWith("Mac OS X"), false);
		ZGUtil.runningPure = false;
		System.setProperty("user.home", userHome);
		locator(null, null, null);
		System.clearProperty("windows.folder.16");
	}

	@Test
	public void linuxDesktopIsGnomeThenKdeFolder() throws Exception {
		platform(true, false, false, false, false);
		System.setProperty("user.home", tmp.getRoot().getPath());
		// With no desktop folder under the home the path is null; a Desktop folder is used, and
		// .gnome-desktop wins once it exists, both returned canonical.
		assertNull(new DesktopMF().getPath());
		tmp.newFolder("Desktop");
		assertEquals(new File(tmp.getRoot(), "Desktop").getCanonicalPath(), new DesktopMF().getPath());
		tmp.newFolder(".gnome-desktop");
		assertEquals(new File(tmp.getRoot(), ".gnome-desktop").getCanonicalPath(), new DesktopMF().getPath());
		ZGUtil.runningPure = true;
		// With runningPure set, the Unix case yields null even though both folders exist.
		assertNull(new DesktopMF().getPath());
	}

	@Test
	public void macAuthenticatedUsesTheHomeFolder() {
		platform(false, false, true, true, true);
		locator("/native/Desktop", "/native/Preferences", "/native/Dock");
		// Authenticated runs ignore the locator and build on the home folder; the Dock shares the
		// Preferences path.
		assertEquals(home + "/Desktop", new DesktopMF().getPath());
		assertEquals(home + "/Library/Preferences", new PreferencesMF().getPath());
		assertEquals(home + "/Library/Preferences", new MacOSXDockMF().getPath());
	}

	@Test
	public void macAsksTheLocatorAndFallsBackOnNullOrFailure() {
		platform(false, false, true, true, false);
		locator("/native/Desktop", null, "");
		assertEquals("/native/Desktop", new DesktopMF().getPath());
		assertEquals(home + "/Library/Preferences", new PreferencesMF().getPath());
		// Each folder falls back on its own: a null answer and an empty one both lead to the
		// home-based path.
		assertEquals(home + "/Library/Preferences", new MacOSXDockMF().getPath());
		locator("", "/native/Preferences", null);
		assertEquals(home + "/Desktop", new DesktopMF().getPath());
		assertEquals("/native/Preferences", new PreferencesMF().getPath());
		// With no Dock answer the Dock takes the Preferences answer.
		assertEquals("/native/Preferences", new MacOSXDockMF().getPath());
		locator(null, "", "/native/Dock");
		assertEquals(home + "/Desktop", new DesktopMF().getPath());
		assertEquals(home + "/Library/Preferences", new PreferencesMF().getPath());
		assertEquals("/native/Dock", new MacOSXDockMF().getPath());
		// Constructing PreferencesMF registered it under 981 with the display name Preferences.
		assertEquals("Preferences", MagicFolder.get(981).getShortVisualName());
	}

	@Test
	public void windowsAndClassicMacAskTheLocatorAlone() {
		platform(false, true, false, false, false);
		System.setProperty("windows.folder.16", "C:\\Users\\me\\Desktop");
		assertEquals("C:\\Users\\me\\Desktop", new DesktopMF().getPath());
		// On Windows the Desktop comes from the windows.folder.16 answer and the Dock has no path.
		assertNull(new MacOSXDockMF().getPath());
		platform(false, false, true, false, false);
		// Mac flag without Mac OS X: Preferences is null both with no answer and with an empty
		// one.
		assertNull(new PreferencesMF().getPath());
		locator(null, "", null);
		assertNull(new PreferencesMF().getPath());
	}
}
