package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes a bundle's InfoPlist.strings, the texts that the Finder shows for it, to a stream that
 * it leaves open.
 */
public class InfoDotPlistStrings {
	private String bundleName;
	private String copyright;
	private String identifier;
	private String getInfoString;
	private String shortVersionString;

	public void setBundleName(String bundleName) {
		this.bundleName = bundleName;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public void setGetInfoString(String getInfoString) {
		this.getInfoString = getInfoString;
	}

	public void setShortVersionString(String shortVersionString) {
		this.shortVersionString = shortVersionString;
	}

	public void write(OutputStream s) throws IOException {
		// A new writer is made on each call and flushed but not closed, so each call writes the
		// full set to the stream it is given.
		Writer out = new OutputStreamWriter(s, "UTF-8");
		writeString(out, "CFBundleName", bundleName);
		writeString(out, "CFBundleIdentifier", identifier);
		writeString(out, "CFBundleGetInfoString", getInfoString);
		writeString(out, "CFBundleShortVersionString", shortVersionString);
		writeString(out, "NSHumanReadableCopyright", copyright);
		out.flush();
	}

	private void writeString(Writer out, String key, String value) throws IOException {
		if (value != null) {
			// Backslashes are doubled before quotes are escaped, so the backslash added for a
			// quote isn't doubled: a"b\c becomes a\"b\\c.
			out.write(key + " = \"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\";\n");
		}
	}
}
