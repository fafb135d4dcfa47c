/*
 * Returns the media tray names for the named printer by delegating to ElcoTrayUtils inside a
 * privileged action.
 */
package it.zalderix.applet.privileged;

import it.zalderix.applet.stampa.ElcoTrayUtils;

import java.security.PrivilegedAction;

public class GetMediaTrays implements PrivilegedAction<String[]> {

	private String stampante;

	public GetMediaTrays(String stampante) {
		this.stampante = stampante;
	}

	@Override
	public String[] run() {
		return ElcoTrayUtils.getMediaTrayString(stampante);
	}
}
