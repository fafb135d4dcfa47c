/*
 * Privileged action returning the host name of the wrapped InetAddress under the applet's own
 * permissions.
 */
package it.zalderix.applet.privileged;

import java.net.InetAddress;
import java.security.PrivilegedAction;

public class InetGetHostName implements PrivilegedAction<String> {

	private InetAddress ia;

	public InetGetHostName(InetAddress ia) {
		this.ia = ia;
	}

	public String run() {
		return ia.getHostName();
	}
}
