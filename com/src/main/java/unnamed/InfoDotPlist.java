/*
 * Streams a property list in three phases over one UTF-8 writer. writeHeader opens the document
 * and the outer dictionary, the bundle setters and addCustomProperty write a key and string at
 * once, and the Java setters only store values until writeFooter emits them as a nested Java
 * dictionary and closes the list. Calls therefore have to run header, immediate keys, footer; a
 * key written after writeFooter lands after the closing tag.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a bundle's Info.plist, an Apple XML property list, to a stream that it leaves open. The
 * header is written by writeHeader, each key as it is set, and the Java dictionary (main class,
 * class path, properties, VM options, JVM version, bundled VM) with the closing by writeFooter.
 */
public class InfoDotPlist {
	/**
	 * The writer may hold text in its buffer; writeFooter's flush is what pushes everything out to
	 * the caller's stream.
	 */
	private final Writer out;
	private String mainClass;
	private String jvmVersion;
	private String bundledVmPath;
	private String searchForVm;
	private final List<String> classPath = new ArrayList<String>();
	/**
	 * Insertion order is kept, so properties come out in the order added; adding a key again
	 * replaces its value but keeps its first place.
	 */
	private final Map<String, String> javaProperties = new LinkedHashMap<String, String>();
	private final List<String> vmOptions = new ArrayList<String>();

	public InfoDotPlist(OutputStream outputStream) throws IOException {
		out = new OutputStreamWriter(outputStream, "UTF-8");
	}

	/**
	 * Must be the first call, since every immediate key is written straight after whatever is
	 * already in the stream.
	 */
	public void writeHeader() throws IOException {
		out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		out.write("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
		out.write("<plist version=\"1.0\">\n<dict>\n");
		addCustomProperty("CFBundleInfoDictionaryVersion", "6.0");
		addCustomProperty("CFBundlePackageType", "APPL");
	}

	public void setBundleName(String name) throws IOException {
		addCustomProperty("CFBundleName", name);
	}

	public void setExecutableName(String name) throws IOException {
		addCustomProperty("CFBundleExecutable", name);
	}

	public void setBundleIdentifier(String identifier) throws IOException {
		addCustomProperty("CFBundleIdentifier", identifier);
	}

	public void setBundleVersion(String version) throws IOException {
		addCustomProperty("CFBundleVersion", version);
	}

	public void setGetInfoString(String info) throws IOException {
		addCustomProperty("CFBundleGetInfoString", info);
	}

	public void setIconFile(String icon) throws IOException {
		addCustomProperty("CFBundleIconFile", icon);
	}

	public void setMainNibFile(String nib) throws IOException {
		addCustomProperty("NSMainNibFile", nib);
	}

	public void setPrincipalClass(String principalClass) throws IOException {
		addCustomProperty("NSPrincipalClass", principalClass);
	}

	/**
	 * Key and value are both escaped; String.valueOf turns a null into the text null, so a null
	 * value is written as that word rather than throwing.
	 */
	public void addCustomProperty(String key, String value) throws IOException {
		out.write("\t<key>" + escape(key) + "</key>\n\t<string>" + escape(value) + "</string>\n");
	}

	public void setMainClass(String mainClass) {
		this.mainClass = mainClass;
	}

	public void addClassPathEntry(String entry) {
		classPath.add(entry);
	}

	public void addJavaProperty(String key, String value) {
		javaProperties.put(key, value);
	}

	public void addVmOption(String option) {
		vmOptions.add(option);
	}

	public void setJvmVersion(String jvmVersion) {
		this.jvmVersion = jvmVersion;
	}

	public void setBundledVmPath(String bundledVmPath) {
		this.bundledVmPath = bundledVmPath;
	}

	public void setSearchForVm(String searchForVm) {
		this.searchForVm = searchForVm;
	}

	/**
	 * Writes the Java dictionary, if anything was set for it, and closes the list.
	 */
	public void writeFooter() throws IOException {
		// The nested dictionary is opened only when a main class, class path entry, property, VM
		// option or JVM version was given; otherwise only the closing tags are written.
		if (mainClass != null || !classPath.isEmpty() || !javaProperties.isEmpty() || !vmOptions.isEmpty() || jvmVersion != null) {
			out.write("\t<key>Java</key>\n\t<dict>\n");
			writeJavaEntry("MainClass", mainClass);
			writeJavaEntry("JVMVersion", jvmVersion);
			writeJavaEntry("BundledVMPath", bundledVmPath);
			writeJavaEntry("SearchForVM", searchForVm);
			if (!classPath.isEmpty()) {
				out.write("\t\t<key>ClassPath</key>\n\t\t<array>\n");
				for (String entry : classPath) {
					out.write("\t\t\t<string>" + escape(entry) + "</string>\n");
				}
				out.write("\t\t</array>\n");
			}
			if (!javaProperties.isEmpty()) {
				out.write("\t\t<key>Properties</key>\n\t\t<dict>\n");
				for (Map.Entry<String, String> property : javaProperties.entrySet()) {
					out.write("\t\t\t<key>" + escape(property.getKey()) + "</key>\n\t\t\t<string>" + escape(property.getValue()) + "</string>\n");
				}
				out.write("\t\t</dict>\n");
			}
			StringBuffer options = new StringBuffer();
			for (String option : vmOptions) {
				// Joins the options with single spaces and no leading one: -Xms16m then -Xmx48m
				// give "-Xms16m -Xmx48m".
				options.append(options.length() > 0 ? " " : "").append(option);
			}
			writeJavaEntry("VMOptions", vmOptions.isEmpty() ? null : options.toString());
			out.write("\t</dict>\n");
		}
		out.write("</dict>\n</plist>\n");
		out.flush();
	}

	private void writeJavaEntry(String key, String value) throws IOException {
		// Null values are left out, so an unset main class, JVM version, VM path or search flag
		// produces no key.
		if (value != null) {
			out.write("\t\t<key>" + key + "</key>\n\t\t<string>" + escape(value) + "</string>\n");
		}
	}

	/**
	 * Ampersands are replaced first so the entities made for < and > aren't escaped again: a<b&c
	 * gives a&lt;b&amp;c.
	 */
	private static String escape(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
