package unnamed;

/**
 * Stand-in for the installer designer's build status.
 */
public class BuildStatus {
	public static boolean warningIssued;
}
