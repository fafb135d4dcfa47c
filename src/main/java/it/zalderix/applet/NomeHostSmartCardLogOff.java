/*
 * Applet with no host lookup: start launches the smart card listener through LettoreSmartCard and
 * stop interrupts it, so the page gets only the login and logout callbacks.
 */
package it.zalderix.applet;

import it.zalderix.applet.privileged.InterruptThread;
import it.zalderix.applet.privileged.LettoreSmartCard;

import java.security.AccessController;

import javax.swing.JApplet;

public class NomeHostSmartCardLogOff extends JApplet {
	private static final long serialVersionUID = 1L;

	private Thread listener;

	public void init() {
	}

	public void start() {
		listener = AccessController.doPrivileged(new LettoreSmartCard(getAppletContext()));
	}

	public void stop() {
		AccessController.doPrivileged(new InterruptThread(listener));
	}

	public void destroy() {
	}
}
