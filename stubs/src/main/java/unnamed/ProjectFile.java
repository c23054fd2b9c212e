package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Stand-in for the installer designer's project file: one .properties file whose keys the model
 * stand-ins (target, configuration, installer, build settings) read. Relative paths in it are
 * relative to the project's folder.
 */
public class ProjectFile {
	private final File file;
	private final Properties values = new Properties();

	public ProjectFile(File file) throws IOException {
		this.file = file.getAbsoluteFile();
		InputStream in = new FileInputStream(file);
		try {
			values.load(in);
		} finally {
			in.close();
		}
	}

	public File getFile() {
		return file;
	}

	public File getDir() {
		return file.getParentFile();
	}

	public String text(String key) {
		return values.getProperty(key);
	}

	public String text(String key, String whenUnset) {
		return values.getProperty(key, whenUnset);
	}

	public boolean flag(String key) {
		return Boolean.parseBoolean(values.getProperty(key));
	}

	public int number(String key) {
		return Integer.parseInt(values.getProperty(key, "0").trim());
	}

	/** The file that the key names, relative to the project's folder; null when unset. */
	public String path(String key) {
		String value = values.getProperty(key);
		if (value == null) {
			return null;
		}
		File f = new File(value);
		return (f.isAbsolute() ? f : new File(getDir(), value)).getPath();
	}

	/** The comma-separated values of the key. */
	public Vector list(String key) {
		Vector result = new Vector();
		StringTokenizer tokens = new StringTokenizer(values.getProperty(key, ""), ", ");
		while (tokens.hasMoreTokens()) {
			result.add(tokens.nextToken());
		}
		return result;
	}
}
