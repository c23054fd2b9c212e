package unnamed;

/**
 * Stand-in for the installer designer's own name and version.
 */
public class ProductVersionInfo {
	public static String getProductName() {
		return "Installer Designer";
	}

	public static String getVersion() {
		return "1.0";
	}
}
