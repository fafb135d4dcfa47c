package it.zalderix.applet;

import it.zalderix.applet.privileged.LettoreSmartCard;

import java.security.AccessController;

import javax.swing.JApplet;

public class NomeHostSmartCardLogOff extends JApplet {
	private static final long serialVersionUID = 1L;

	public void init() {
	}

	public void start() {
		AccessController.doPrivileged(new LettoreSmartCard(getAppletContext()));
	}

	public void stop() {
	}

	public void destroy() {
	}
}
