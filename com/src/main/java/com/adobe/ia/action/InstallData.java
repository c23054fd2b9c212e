/*
 * Copies hotfix data into each selected server instance on install and undoes that on uninstall.
 * Both methods first build a map from instance name to instance root, then walk the
 * comma-separated $INSTANCE_LIST$ variable. For each name they rewrite installer path variables by
 * replacing the $CF_INSTANCE_ROOT$ text with that instance's root. Copying and directory cleanup
 * go through CopyUtils, and the instance map comes from InstanceList unless the installer type is
 * the J2EE one.
 */
package com.adobe.ia.action;

import com.adobe.utils.CopyUtils;
import com.adobe.utils.InstanceList;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class InstallData extends CustomCodeAction{
	/**
	 * Resolved once, when the action object is built, so install and uninstall read instances from
	 * the same server instance XML path.
	 */
	String servInstXML = this.installerProxy.substitute("$SERVER_INST_XML$");
	
	@Override
	public String getInstallStatusMessage() {
		return null;
	}
	@Override
	public String getUninstallStatusMessage() {
		return null;
	}
	@Override
	public void install(InstallerProxy installerProxy) throws InstallException {
		Map<String, String> instMap = null;
		
        String installerType = installerProxy.substitute("$INSTALLER_TYPE_1$");
		String j2eeConst = installerProxy.substitute("$J2EE_CONST$");
		String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
		String cfInstRoot = installerProxy.substitute("$CF_INSTANCE_ROOT$");
		// For the J2EE installer type the map holds only the default instance name mapped to
		// $CF_INSTANCE_ROOT$, so for that name the path replacements below swap the root for
		// itself and leave paths as substituted.
		if(j2eeConst.equals(installerType)){
			instMap = new HashMap<String, String>();
			instMap.put(defaultInstName, cfInstRoot); 
		}else{
			instMap = InstanceList.getInst(servInstXML);
		}
		
        String srcUpdatesDataDir = installerProxy.substitute("$UPDATES_DATA_DIR$");
        String srcDocDataDir = installerProxy.substitute("$DOC_DATA_DIR$");
        String srcCfusionDataDir = installerProxy.substitute("$CFUSION_DATA_DIR$");
        String instList = installerProxy.substitute("$INSTANCE_LIST$");
        StringTokenizer instTokens = new StringTokenizer(instList,",");
        while(instTokens.hasMoreTokens()){
        	String instanceName = instTokens.nextToken();
        	// A name missing from the map yields null here, and the String.replace calls below
        	// then throw NullPointerException.
        	String currentInstRoot = instMap.get(instanceName);
        
        String destUpdatesHotFix = installerProxy.substitute("$UPDATES_HOTFIX$");
        // Destination variables hold paths under $CF_INSTANCE_ROOT$, and replacing that text
        // retargets them: with root /x/cfusion and instance root /x/inst2, /x/cfusion/updates
        // becomes /x/inst2/updates. Source directories are not rewritten, so every instance
        // receives the same data.
        destUpdatesHotFix = destUpdatesHotFix.replace(cfInstRoot, currentInstRoot);
        String destDocrootHotFix = installerProxy.substitute("$DOC_ROOT$");
        String destLibHotFix = installerProxy.substitute("$LIB_HOTFIX$");
 

        String destUpdatesFile = installerProxy.substitute("$DEST_UPDATES_FILE$");
        
        CopyUtils.copyFolder(srcUpdatesDataDir,destUpdatesHotFix, installerProxy);
        CopyUtils.copyFolder(srcDocDataDir,destDocrootHotFix.replace(cfInstRoot, currentInstRoot), installerProxy);
        CopyUtils.copyFolder(srcCfusionDataDir,destLibHotFix.replace(cfInstRoot, currentInstRoot), installerProxy);
            
        destUpdatesFile = destUpdatesFile.replace(cfInstRoot, currentInstRoot);
        // Only an existing updates file is changed; setWritable with ownerOnly false grants write
        // permission to all users, not just the owner.
        File updatesFile = new File(destUpdatesFile);
        if(updatesFile.exists())
        	updatesFile.setWritable(true, false);
        
        }

	}

	@Override
	public void uninstall(UninstallerProxy uninstallerProxy) throws InstallException {
		Map<String, String> instMap = null;
        // Builds the same instance map as install, reading variables through the action's
        // installerProxy field rather than the uninstallerProxy argument.
        String installerType = installerProxy.substitute("$INSTALLER_TYPE_1$");
		String j2eeConst = installerProxy.substitute("$J2EE_CONST$");
		String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
		String cfInstRoot = installerProxy.substitute("$CF_INSTANCE_ROOT$");
		if(j2eeConst.equals(installerType)){
			instMap = new HashMap<String, String>();
			instMap.put(defaultInstName, cfInstRoot); 
		}else{
			instMap = InstanceList.getInst(servInstXML);
		}
		String instList = installerProxy.substitute("$INSTANCE_LIST$");
		StringTokenizer instTokens = new StringTokenizer(instList,",");
        while(instTokens.hasMoreTokens()){
        	
    		String instanceName = instTokens.nextToken();
        	String currentInstRoot = instMap.get(instanceName);
        
    	String destwebRootBackupDir = installerProxy.substitute("$WEBROOT_BACKUP_DIR$");
        String destBackupHotFix = installerProxy.substitute("$USER_MAGIC_FOLDER_5$");
        String docrootHotFix = installerProxy.substitute("$DOC_ROOT$");      
        String destUpdatesHotFix = installerProxy.substitute("$UPDATES_HOTFIX$");

        
        destwebRootBackupDir = destwebRootBackupDir.replace(cfInstRoot, currentInstRoot);
        destBackupHotFix = destBackupHotFix .replace(cfInstRoot, currentInstRoot);
        docrootHotFix = docrootHotFix.replace(cfInstRoot, currentInstRoot);
        destUpdatesHotFix = destUpdatesHotFix.replace(cfInstRoot, currentInstRoot);
        
        //Remove Hot Fix files from current instance
        CopyUtils.cleanUpDir(destUpdatesHotFix,installerProxy);
        
        //Restore the back up of wwwroot folder
        CopyUtils.copyFolder(destwebRootBackupDir,docrootHotFix,installerProxy);
        // Runs after the hotfix cleanup and the webroot restore, copying the $USER_MAGIC_FOLDER_5$
        // backup back over the whole instance root.
        CopyUtils.copyFolder(destBackupHotFix,currentInstRoot,installerProxy);
        }
	}

}
