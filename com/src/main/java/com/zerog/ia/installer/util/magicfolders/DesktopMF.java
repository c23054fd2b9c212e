/*
 * Resolves the current user's desktop folder for the installer's $DESKTOP$ variable. The
 * constructor fixes the folder id, variable, resource and flags before calling initialize(), and
 * resolvePath picks a platform-specific lookup. Path stays as it was when running pure, on an
 * unmatched platform, or when a lookup throws.
 */
package com.zerog.ia.installer.util.magicfolders;

import com.zerog.util.ZGUtil;

import java.io.File;
import java.io.IOException;

import unnamed.FolderResources;
import unnamed.MacFolderLocator;
import unnamed.WindowsFolderLocator;

public class DesktopMF extends MagicFolder {
	public static final String GNOME_DESKTOP_RELATIVE_TO_USER_DIRECTORY = ".gnome-desktop";
	public static final String KDE_DESKTOP_RELATIVE_TO_USER_DIRECTORY = "Desktop";
	public DesktopMF(){
		folderId = 16;
		variableName = "$DESKTOP$";
		resource = FolderResources.DESKTOP;
		flags = 131072;
		initialize();
	}
	@Override
	public void resolvePath(){
		try{
			if (!ZGUtil.getRunningPure() ){
				//if OS is MacOS, use native methods to retrieve Desktop path.
				if (ZGUtil.MACOS || ZGUtil.MACOSX) {
					// On authenticated Mac OS X, and whenever the native Mac lookup returns null
					// or throws IOException, the path is built as the path of folder 994 plus
					// /Desktop.
					if (ZGUtil.MACOSX && ZGUtil.isRunningAuthenticated())
						path = get(994).getPath() + "/Desktop";
					else	        	
						try{
							path = MacFolderLocator.findFolder(folderId);
							if (path == null){
								path = get(994).getPath() + "/Desktop";
							}	
						}catch (IOException e) {
							System.err.println("Unable to set user's Desktop Magic Folder. Using default");		
							path = get(994).getPath() + "/Desktop";
						}
				}
				else if (ZGUtil.WIN32){
					path = WindowsFolderLocator.findFolder(folderId);
				} 
				else if (ZGUtil.UNIX && (new File(gnomeDesktopPath())).exists()){
					path = gnomeDesktopPath();
				}
				else if (ZGUtil.UNIX && (new File(kdeDesktopPath())).exists()){
					path = kdeDesktopPath();
				}
			}
		} catch (Exception e) {
	    	System.err.println("MagicFolder: Could not set Desktop.");
	    	e.printStackTrace();
	    }
	}
	
	private String gnomeDesktopPath(){
		return canonicalUserHome() + System.getProperty("file.separator") + GNOME_DESKTOP_RELATIVE_TO_USER_DIRECTORY;
	}
	
	private String kdeDesktopPath(){
		return canonicalUserHome() + System.getProperty("file.separator") + KDE_DESKTOP_RELATIVE_TO_USER_DIRECTORY;
	}
	
	private String canonicalUserHome() {
		return (MagicFolder.getCanonicalPath(System.getProperty("user.home", null)));
	}
}//Class DesktopMF
