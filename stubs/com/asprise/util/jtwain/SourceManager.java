/*
 * Stand-in for Asprise JTwain (com.asprise.util.jtwain), which no registry serves and which needs a
 * TWAIN scanner. Here a scanner is a folder: each sub-folder of the feeder root is one source, named
 * as the scanner, and each image file in it is one page, fed in name order. The root is the system
 * property "jtwain.feeder", else the environment variable JTWAIN_FEEDER. Written from its callers.
 */
package com.asprise.util.jtwain;

import java.io.File;
import java.util.Arrays;

public class SourceManager {
	private static String libraryPath;
	private static SourceManager instance;

	public static void setLibraryPath(String path) {
		libraryPath = path;
	}

	public static String getLibraryPath() {
		return libraryPath;
	}

	public static SourceManager instance() throws JTwainException {
		if (instance == null)
			instance = new SourceManager();
		return instance;
	}

	public static void closeSourceManager() {
		instance = null;
	}

	private static File root() throws JTwainException {
		String root = System.getProperty("jtwain.feeder", System.getenv("JTWAIN_FEEDER"));
		if (root == null || !new File(root).isDirectory())
			throw new JTwainException("Nessuno scanner: cartella jtwain.feeder non impostata o assente (" + root + ")");
		return new File(root);
	}

	public Source[] getAllSources() throws JTwainException {
		File[] folders = root().listFiles(File::isDirectory);
		Arrays.sort(folders);
		Source[] sources = new Source[folders.length];
		for (int i = 0; i < folders.length; i++)
			sources[i] = new Source(folders[i]);
		return sources;
	}

	/** @return the source of that name, or null */
	public Source selectSourceByName(String name) throws JTwainException {
		for (Source s : getAllSources())
			if (s.getSourceName().equals(name))
				return s;
		return null;
	}

	public Source getDefaultSource() throws JTwainException {
		Source[] all = getAllSources();
		if (all.length == 0)
			throw new JTwainException("Nessuno scanner nella cartella " + root());
		return all[0];
	}

	public Source selectSourceUI() throws JTwainException {
		// No dialog is shown in this stub, unlike JTwain, which lets the user pick the source.
		return getDefaultSource();
	}
}
