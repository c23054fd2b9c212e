package com.zerog.util.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import unnamed.StreamCopier;

/**
 * Stand-in for the installer designer's zip writer.
 */
public class ZipCreator {
	private final ZipOutputStream zip;

	public ZipCreator(File file, boolean compressed) throws IOException {
		zip = new ZipOutputStream(new FileOutputStream(file));
		zip.setLevel(compressed ? 9 : 0);
	}

	/** Adds the stream's content as the entry, leaving the stream open. */
	public void addInputStream(InputStream in, ZipEntry entry) throws IOException {
		zip.putNextEntry(entry);
		StreamCopier.copy(in, zip, false, false);
		zip.closeEntry();
	}

	public void close() throws IOException {
		zip.close();
	}
}
