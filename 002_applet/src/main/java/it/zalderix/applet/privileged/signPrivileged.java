package it.zalderix.applet.privileged;

import it.zalderix.applet.base.Logger;
import it.zalderix.applet.elcoApplet;
import it.zalderix.applet.firma.Isign;

import java.io.IOException;
import java.security.PrivilegedAction;

/**
 * Privileged action that signs the applet's document with the given Isign
 * implementation; returns the signed document or the exception raised.
 * 
 */
public class signPrivileged implements PrivilegedAction {

	String className;
	String pin;
	elcoApplet applet;
	
	public signPrivileged(String className,String pin,elcoApplet applet) {	
		this.className = className;
		this.pin = pin;
		this.applet = applet;
		
	}

	public Object run() {	
		try{
			Class cl = Class.forName (className);
			Isign signClass = (Isign)cl.newInstance(); 
			
			signClass.init(applet.getPkcs11Provider(),this.pin);
			
			Logger.writeDebug("elcoApplet - signPrivileged - init "+ applet.getPkcs11Provider());
			
			
			signClass.sign(applet.getDocument());
			
			return signClass.getSignedDocument();
		
		} catch (IOException ioe) {
			Logger.writeError("elcoApplet - signPrivileged - IOException "+ioe.getMessage());
			return ioe;
		}
		catch (ClassNotFoundException  e) { 
			Logger.writeError("elcoApplet - signPrivileged - ClassNotFoundException "+e.getMessage());
			return e;
		}
		catch (InstantiationException  e) { 
			Logger.writeError("elcoApplet - signPrivileged - InstantiationException "+e.getMessage());
			return e;
		}
		catch (IllegalAccessException  e) { 
			Logger.writeError("elcoApplet - signPrivileged - IllegalAccessException "+e.getMessage());
			return e;
		}
		catch (Exception e ) { 
			Logger.writeError("elcoApplet - signPrivileged - Exception "+e.getMessage());
			return e;
		}	
		
	}

}
