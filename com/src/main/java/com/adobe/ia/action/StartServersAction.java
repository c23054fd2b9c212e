/*
 * Starts each server instance named in the comma-separated $STARTSTOP_SERVER_LIST$ variable;
 * install and uninstall both just call startServers. Instance roots come from the server instance
 * XML through InstanceList, and commands run through Executes, on Windows through the service
 * controller when a matching service exists.
 */
package com.adobe.ia.action;

import com.adobe.utils.Executes;
import com.adobe.utils.InstanceList;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.util.Map;
import java.util.StringTokenizer;

public class StartServersAction extends CustomCodeAction{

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
		startServers();
	}

	@Override
	public void uninstall(UninstallerProxy uninstallerProxy) throws InstallException {
		startServers();
	}
	
	public void startServers(){
		
		String instList = installerProxy.substitute("$STARTSTOP_SERVER_LIST$");
		String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
		String cfVersion = installerProxy.substitute("$COLDFUSION_VERSION$");
		String isWindows = installerProxy.substitute("$IS_WINDOWS$");
		String servInstXML = installerProxy.substitute("$SERVER_INST_XML$");
		Map<String, String> fullServerMaps = InstanceList.getInst(servInstXML);
		
		StringTokenizer tokens = new StringTokenizer(instList,",");
		while(tokens.hasMoreTokens()){
			String inst = tokens.nextToken();
			String instanceRoot = fullServerMaps.get(inst);
			String startCommand ="";
				// This command runs the instance's own bin/coldfusion start script; it is used on
				// non-Windows systems and for Windows instances that have no service.
				startCommand = instanceRoot + "/bin/coldfusion start";
			if(isWindows.equals("true")){
				String serviceName = "";
				if(inst.equals(defaultInstName)){
					// Service names are quoted for the command line: with version V, the default
					// instance gives "V Application Server" and instance inst2 gives "V
					// Application Server inst2".
					serviceName = "\""+cfVersion + " Application Server" + "\"";
				}else{
					serviceName = "\""+cfVersion + " Application Server "+inst+"\"";
				}
				
				String serviceDescription = Executes.exec("sc qdescription "+serviceName,true); //to check the status of the service.
				// The sc output is searched only for the not-found text, so any other reply,
				// including another error, leads to sc start.
				if(serviceDescription.contains("service does not exist")){
					Executes.exec(startCommand,false);
				}else{
					String startServiceCommand = "sc start "+serviceName;
					Executes.exec(startServiceCommand,false);
			}
		}else{
			Executes.exec(startCommand,false);
		}
		}
	}

}
