package unnamed;

/**
 * Stand-in for the installer designer's product and installer names.
 */
public class InstallerInfoData {
	private final ProjectFile project;

	public InstallerInfoData(ProjectFile project) {
		this.project = project;
	}

	public String getProductName() {
		return project.text("product.name");
	}

	public String getProductID() {
		return project.text("product.id");
	}

	/** The installer's name, which names its bundle. */
	public String getInstallerName() {
		return project.text("installer.name");
	}
}
