/*
 * Builds a one-line description of the machine as a privileged action. The parts are OS, Java,
 * user, CPUs and memory, each after the first prefixed by #.
 */
package it.zalderix.applet.privileged;

import java.security.PrivilegedAction;

/**
 * Descrive la macchina: sistema operativo, Java, utente, processori e memoria, separati da #
 */
public class GetSystemInfo implements PrivilegedAction<String> {

	@Override
	public String run() {
		Runtime rt = Runtime.getRuntime();
		// Memory is maxMemory in whole megabytes, truncated by integer division: 268435456 bytes
		// gives 256.
		return "OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")"
				+ "#Java: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")"
				+ "#User: " + System.getProperty("user.name")
				+ "#CPU: " + rt.availableProcessors()
				+ "#Memory: " + rt.maxMemory() / (1024 * 1024) + " MB";
	}
}
