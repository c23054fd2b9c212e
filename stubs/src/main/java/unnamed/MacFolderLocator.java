package unnamed;

import java.io.IOException;

/**
 * Stand-in for the native look-up of Mac OS folders by id, which can't be had here. It answers
 * what the system property mac.folder.ID names; an id without one is not found (null). Set to an
 * empty value, the look-up fails as the native call does.
 */
public class MacFolderLocator {
	public static String findFolder(int folderId) throws IOException {
		String path = System.getProperty("mac.folder." + folderId);
		if ("".equals(path)) {
			throw new IOException("Mac OS folder look-up failed for folder " + folderId);
		}
		return path;
	}
}
