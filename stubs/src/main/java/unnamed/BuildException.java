package unnamed;

/**
 * Stand-in for the installer designer's build failure.
 */
public class BuildException extends Exception {
	public BuildException(String message) {
		super(message);
	}
}
