package unnamed;

import java.io.File;

/**
 * Stand-in for the installer designer's file of a build.
 */
public class BuildFile extends File {
	public BuildFile(String path) {
		super(path);
	}

	public BuildFile(String parent, String child) {
		super(parent, child);
	}

	public BuildFile(File parent, String child) {
		super(parent, child);
	}

	public BuildFile(File file) {
		super(file.getPath());
	}

	/**
	 * The Mac OS file type and creator, which only Mac OS file systems keep: nothing to do here.
	 */
	public static void setFileTypeAndCreator(File file, String type, String creator) {
	}
}
