package unnamed;

/**
 * The display names of the magic folders.
 */
public class FolderResources {
	public static final String DESKTOP = "Desktop";
	public static final String DOCK = "Dock";
	public static final String PREFERENCES = "Preferences";
}
