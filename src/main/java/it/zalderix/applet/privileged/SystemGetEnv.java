/*
 * Returns the process environment variables from System.getenv inside a privileged action.
 */
package it.zalderix.applet.privileged;

import java.security.PrivilegedAction;
import java.util.Map;

/**
 * Privileged action to call System.getenv.
 * 
 */
public class SystemGetEnv implements PrivilegedAction<Map<String, String>> {

	public Map<String, String> run() {
		return System.getenv();
	}

}
