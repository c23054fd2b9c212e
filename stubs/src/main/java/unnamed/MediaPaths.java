package unnamed;

/**
 * Stand-in for the installer designer's layout of the installer's media: the folder of medium N.
 */
public class MediaPaths {
	public static String getMediaFolder(long medium) {
		return "Disk" + medium + "/";
	}
}
