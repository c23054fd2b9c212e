/*
 * Resolves the Mac OS X Dock folder for the $MACX_DOCK$ variable; resolvePath does nothing on
 * other systems or when running pure. Authenticated runs take the path of folder 981 directly,
 * while others ask the native Mac locator and fall back to folder 981's path when it returns null
 * or throws IOException.
 */
package com.zerog.ia.installer.util.magicfolders;

import com.zerog.util.ZGUtil;

import java.io.IOException;

import unnamed.FolderResources;
import unnamed.MacFolderLocator;

public class MacOSXDockMF extends MagicFolder {
	public MacOSXDockMF(){
		folderId = 1111;
		variableName = "$MACX_DOCK$";
		resource =  FolderResources.DOCK;
		flags =  8;
		initialize();
	}
    
    @Override
    public void resolvePath(){	    	
	    try {
	    	if (!ZGUtil.getRunningPure()){
		        if (ZGUtil.MACOSX){
		          //if OS is MacOS, use native methods to retrieve Dock path.
		        	  if (ZGUtil.isRunningAuthenticated())
		       			path = get(981).getPath();
		       		else {
		       			try{
		       				path = MacFolderLocator.findFolder(folderId);
		       				if (path == null){
		       					path = get(981).getPath();
		       				}	
		       			}catch (IOException e) {
		       				System.err.println("Unable to set user's Dock Magic Folder. Using default");		
		       				path = get(981).getPath();
		       			}
		       		}
		        }
	    	}
	    }catch (Exception e) {
	    	System.err.println("MagicFolder: Could not set The Dock.");
	    	e.printStackTrace();
	    }
    }
}
