package it.zalderix.applet.privileged;

import java.security.PrivilegedAction;
import java.util.Properties;

/**
 * Privileged action to call System.getProperties method.
 * 
 */
public class SystemGetProperties implements PrivilegedAction<Properties> {

	/**
	 * Returns the live Properties object, so writes change system properties.
	 */
	public Properties run() {
		return System.getProperties();
	}

}
