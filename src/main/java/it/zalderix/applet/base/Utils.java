/*
 * Helpers that format dates and expand ${...} placeholders in strings, first from Java system
 * properties and then from environment variables, with each lookup run under
 * AccessController.doPrivileged.
 */
package it.zalderix.applet.base;

import it.zalderix.applet.privileged.SystemGetEnv;
import it.zalderix.applet.privileged.SystemGetProperties;

import java.security.AccessController;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.text.StrSubstitutor;

public class Utils {
	
	/* 
	 * Funzioni di supporto
	 */
	/**
	 * Format Date to time stamp format string
	 */
	public static String DateToString(Date poDate) {
		return new SimpleDateFormat ("dd-MM-yyyy HH:mm:ss").format (poDate);
	}
	  
	public static String replaceEnv(String s) {
		String temps = StrSubstitutor.replace(s, AccessController.doPrivileged(new SystemGetProperties()));
		// Properties are substituted first, so a key defined in both places takes the property
		// value; StrSubstitutor leaves unresolved placeholders in place for the environment pass.
		return StrSubstitutor.replace(temps, AccessController.doPrivileged(new SystemGetEnv()));
	}
	
	public static String replaceEnvWithDef(String sValore, String sDefault) {
		String temps;
		// A null, empty or whitespace-only value falls back to the default, which is expanded the
		// same way.
		if (sValore != null && sValore.trim().length() > 0) temps = Utils.replaceEnv(sValore);
		else temps = Utils.replaceEnv(sDefault);
		return temps;
	}
	
}
