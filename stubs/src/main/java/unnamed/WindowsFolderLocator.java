package unnamed;

/**
 * Stand-in for the native look-up of Windows shell folders by id, which can't be had here. It
 * answers what the system property windows.folder.ID names, or null.
 */
public class WindowsFolderLocator {
	public static String findFolder(int folderId) {
		return System.getProperty("windows.folder." + folderId);
	}
}
