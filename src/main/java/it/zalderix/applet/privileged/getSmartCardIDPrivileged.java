/*
 * Reads a smart card identifier inside a privileged action by passing provider_path and true to
 * LoginCardListener.getSmartCardId. Any Exception is logged and turned into a null result instead
 * of being thrown.
 */
package it.zalderix.applet.privileged;

import it.zalderix.applet.base.Logger;
import it.zalderix.applet.smartCard.login.LoginCardListener;

import java.security.PrivilegedAction;

public class getSmartCardIDPrivileged implements PrivilegedAction<String> {

	String provider_path;
	
	public getSmartCardIDPrivileged(String provider_path) {	
		this.provider_path = provider_path;
	}

	public String run() {	
		try{	
			LoginCardListener lcl = new LoginCardListener();
			Logger.writeDebug("elcoApplet - getSmartCardIDPrivileged - provider path :" + provider_path);
			return lcl.getSmartCardId(provider_path, true);
		}
		catch (Exception e) {
			Logger.writeError("elcoApplet - getSmartCardIDPrivileged -Error "+e.getMessage());
		}	
		return null;
		
	}

}
