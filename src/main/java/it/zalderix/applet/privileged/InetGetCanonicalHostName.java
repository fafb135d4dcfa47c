package it.zalderix.applet.privileged;

import java.net.InetAddress;
import java.security.PrivilegedAction;

public class InetGetCanonicalHostName implements PrivilegedAction<String> {

	private InetAddress ia;

	public InetGetCanonicalHostName(InetAddress ia) {
		this.ia = ia;
	}

	public String run() {

		 // When canonical lookup yields only the IP text, fall back to getHostName's answer.
		 if (ia.getCanonicalHostName().equalsIgnoreCase(ia.getHostAddress())) {
                 return ia.getHostName();
         } else {
                 return ia.getCanonicalHostName();
         }

	}
}
