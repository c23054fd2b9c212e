/*
 * Resolves the Mac preferences folder for $MAC_PREFERENCES$, falling back on Mac OS X to the path
 * of folder 994 plus /Library/Preferences.
 */
package com.zerog.ia.installer.util.magicfolders;

import com.zerog.util.ZGUtil;

import java.io.IOException;

import unnamed.FolderResources;
import unnamed.MacFolderLocator;

public class PreferencesMF extends AbstractMacOSCommonMF {
	public PreferencesMF(){
		folderId = 981;
		variableName = "$MAC_PREFERENCES$";
		resource = FolderResources.PREFERENCES;		
		initialize();
	}	
	
	@Override
	public void resolvePath(){
		try {	    	
		        // No running-pure check guards this method, and authenticated Mac OS X skips the
		        // native lookup entirely.
		        if (ZGUtil.MACOSX && ZGUtil.isRunningAuthenticated()){
		        	path = get(994).getPath() + "/Library/Preferences";
		        }
		        else  if (ZGUtil.MACOS || ZGUtil.MACOSX){
			        	try{
		        			path = MacFolderLocator.findFolder(folderId);
		        			// On classic Mac OS a null lookup result is kept as the path, and an
		        			// IOException only prints its stack trace.
		        			if (ZGUtil.MACOSX && path == null){
		        				path = get(994).getPath() + "/Library/Preferences";
		        			}	
		        		}catch (IOException e) {
		        			if (ZGUtil.MACOSX){
		        				System.err.println("Unable to set user's Preferences Magic Folder. Using default");		
			        			path = get(994).getPath() + "/Library/Preferences";
		        			}else{
		        				e.printStackTrace();
		        				
		        			}
		        		}		        	
		        }
		    } catch (Exception e) {
		    	System.err.println("MagicFolder: Could not set the " + getShortVisualName() + ".");
		    	e.printStackTrace();
		    }

	}
}
