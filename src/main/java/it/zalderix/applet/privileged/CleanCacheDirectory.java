/*
 * Empties a cache directory as a privileged action after substituting the current user's login
 * name into its path, then returns "OK".
 */
package it.zalderix.applet.privileged;

import it.zalderix.applet.base.Logger;

import java.io.File;
import java.security.PrivilegedExceptionAction;

import org.apache.commons.io.FileUtils;

public class CleanCacheDirectory implements PrivilegedExceptionAction<String> {
	String path;

	public CleanCacheDirectory(String path) {
		this.path = path;
	}

	public void clearDirectory(String directory) {

	}

	@Override
	public String run() throws Exception {


		String username = System.getProperty("user.name");
		
		// Each literal "[user]" becomes the user.name property, e.g. "C:/cache/[user]/tmp" with
		// user "bob" gives "C:/cache/bob/tmp".
		File fcache = new File(path.replaceAll("\\[user]", username));
		
		// A missing directory is skipped silently, yet the method still logs and returns "OK".
		if (fcache.exists()) {
			FileUtils.cleanDirectory(fcache);
		}
		Logger.writeDebug("elcoApplet - clearDirectory - " + fcache.getPath() + " - clear");

		return "OK";
	}

}
