/*
 * Timer whose thread takes the monitored file's path as its name, kept for getPathCompleto.
 */
package it.zalderix.applet.file;

import java.util.Timer;

public class FileMonitorTimer extends Timer {
	private String path_completo;
	
	public FileMonitorTimer(String filename) {
		super(filename);
		this.path_completo = filename;
	}
	
	public String getPathCompleto() {
		return this.path_completo;
	}
}
