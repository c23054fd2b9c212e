package unnamed;

import java.util.zip.ZipEntry;

/**
 * Stand-in for the installer designer's archive entry: a name and a size, -1 when unknown.
 */
public class ArchiveEntryInfo {
	private final String name;
	private final long size;

	public ArchiveEntryInfo(String name, long size) {
		this.name = name;
		this.size = size;
	}

	public ZipEntry getEntry() {
		ZipEntry entry = new ZipEntry(name);
		if (size >= 0) {
			entry.setSize(size);
		}
		return entry;
	}
}
