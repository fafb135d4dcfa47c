/*
 * Privileged action returning the textual IP address of the wrapped InetAddress under the applet's
 * own permissions.
 */
package it.zalderix.applet.privileged;

import java.net.InetAddress;
import java.security.PrivilegedAction;

public class InetGetHostAddress implements PrivilegedAction<String> {

	InetAddress ia;

	public InetGetHostAddress(InetAddress ia) {
		this.ia = ia;
	}
	@Override
	public String run() {
		return ia.getHostAddress();
	}
}
