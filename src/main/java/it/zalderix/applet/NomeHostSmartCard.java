/*
 * Applet that reports host details to its page and starts a smart card listener. init resolves an
 * address from the document base. start reports the IP, host name and canonical name to the page's
 * setHostName through a javascript: URL, then launches a listener thread. Each lookup is wrapped
 * in a PrivilegedAction run through AccessController.doPrivileged. stop interrupts the listener
 * made by the latest start.
 */
package it.zalderix.applet;

import it.zalderix.applet.privileged.GetSystemInfo;
import it.zalderix.applet.privileged.InetGetCanonicalHostName;
import it.zalderix.applet.privileged.InetGetHostAddress;
import it.zalderix.applet.privileged.InetGetHostName;
import it.zalderix.applet.privileged.InetGetInetAddress;
import it.zalderix.applet.privileged.InterruptThread;
import it.zalderix.applet.privileged.LettoreSmartCard;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;

import javax.swing.JApplet;

public class NomeHostSmartCard extends JApplet {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays null when init's lookup fails; start then skips the host report but still starts the
	 * listener.
	 */
	private InetAddress ia;

    private Thread listener;

	public String getHostAddress() {
		return AccessController.doPrivileged(new InetGetHostAddress(ia));
	}

	public String getHostName() {
		return AccessController.doPrivileged(new InetGetHostName(ia));
	}

	public String getCanonicalHostName() {
		return AccessController.doPrivileged(new InetGetCanonicalHostName(ia));
	}

	public void init() {
		try {
			ia = AccessController
                    .doPrivileged(new InetGetInetAddress(getDocumentBase()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void start() {
		if (ia != null) {
		String ipAddress=getHostAddress();
		String hostName=getHostName();
		String  hostDomainName=getCanonicalHostName();
		System.out.println("Ip: "+ipAddress);
		System.out.println("nomeHost: "+hostName);
		System.out.println("nomeHostDomain: "+hostDomainName);
		// Each value is escaped so quotes or other characters in a name cannot close the
		// JavaScript string literal.
		retJsFunction("javascript:setHostName(\""+escapeJs(hostName)+"\",\""+escapeJs(ipAddress)+"\",\""+escapeJs(hostDomainName)+"\")");
		}
		listener = AccessController.doPrivileged(new LettoreSmartCard(getAppletContext()));
	}

	public void stop() {
		AccessController.doPrivileged(new InterruptThread(listener));
	}
	public void destroy() {
	}

	  private static String escapeJs(String s) {
	        String v = String.valueOf(s);
	        StringBuilder sb = new StringBuilder(v.length());
	        for (int i = 0; i < v.length(); i++) {
	            char c = v.charAt(i);
	            if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
	                sb.append(c);
	            } else {
	                sb.append(String.format("\\u%04x", (int) c));
	            }
	        }
	        return sb.toString();
	    }

	  /**
	   * A malformed URL is silently ignored, so the page function is simply not called.
	   */
	  private void retJsFunction(String f) {
	        URL jsUrl;
	        try {
	            jsUrl = new URL(f);
	            getAppletContext().showDocument(jsUrl);
	        } catch (MalformedURLException e ) {
	        }
	    }
	  
	  public String getSystemInfo() {
	        return AccessController.doPrivileged(new GetSystemInfo());
	    }
}
