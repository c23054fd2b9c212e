package com.adobe.utils;

import java.io.File;
import java.util.Properties;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves entities to local files: an entity whose public id, or the bare file name of whose
 * system id, is a key of the given Properties is read from the file that the key names. Any other
 * entity is left to the parser.
 */
public class WebEntityResolver implements EntityResolver {
	private Properties localFiles;

	public WebEntityResolver(Properties localFiles) {
		this.localFiles = localFiles;
	}

	public InputSource resolveEntity(String publicId, String systemId) {
		String path = publicId != null ? localFiles.getProperty(publicId) : null;
		if (path == null && systemId != null) {
			path = localFiles.getProperty(systemId.substring(systemId.lastIndexOf('/') + 1));
		}
		return path != null ? new InputSource(new File(path).toURI().toString()) : null;
	}
}
