/*
 * Calls a logout URL as a privileged action: opening the connection's input stream sends the
 * request. The response body is never read, the reader is closed, and an empty string is returned.
 * Connection errors propagate.
 */
package it.zalderix.applet.privileged;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.PrivilegedExceptionAction;

public class LogoutUrl implements PrivilegedExceptionAction<String> {
	private String logout_url;

	public LogoutUrl(String logout_url) {
		this.logout_url = logout_url;
	}

	@Override
	public String run() throws Exception {
		URL url = new URL(logout_url);
		URLConnection conn = url.openConnection();
		BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		
		
		
		rd.close();
		rd = null;
		return "";
	}

}
