package com.zerog.ia.installer.util.magicfolders;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A folder that the installer knows by id and by variable name, whose path each subclass resolves
 * for the running platform. Each subclass constructor sets the fields and calls initialize() last.
 */
public class MagicFolder {
	private static final Map<Integer, MagicFolder> folders = new HashMap<Integer, MagicFolder>();

	/** The user's home folder, id 994, that other folders are built on. */
	static {
		MagicFolder home = new MagicFolder();
		home.folderId = 994;
		home.variableName = "$USER_HOME$";
		home.resource = "User Home";
		home.path = System.getProperty("user.home");
		home.initialize();
	}

	protected int folderId;
	protected String variableName;
	/** The folder's display name. */
	protected String resource;
	protected int flags;
	protected String path;

	/**
	 * Makes the folder known under its id, so that get(id) finds it, and resolves its path.
	 */
	protected void initialize() {
		folders.put(folderId, this);
		resolvePath();
	}

	public void resolvePath() {
	}

	public String getPath() {
		return path;
	}

	public String getVariableName() {
		return variableName;
	}

	public String getShortVisualName() {
		return resource;
	}

	public static MagicFolder get(int folderId) {
		return folders.get(folderId);
	}

	/**
	 * The canonical form of the path, or the path as given when it can't be had.
	 */
	public static String getCanonicalPath(String path) {
		try {
			return new File(path).getCanonicalPath();
		} catch (IOException e) {
			return path;
		}
	}
}
