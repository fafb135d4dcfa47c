/*
 * Lists the TWAIN sources through JTwain as a privileged action, after pointing the library at the
 * native DLL path. It returns null when JTwain raises an error.
 */
package it.zalderix.applet.privileged;

import com.asprise.util.jtwain.JTwainException;
import com.asprise.util.jtwain.Source;
import com.asprise.util.jtwain.SourceManager;

import it.zalderix.applet.base.Logger;

import java.security.PrivilegedAction;

public class ScannerGetList implements PrivilegedAction<Source[]> {

	String dllPath;

	public ScannerGetList(String dll) {
		this.dllPath = dll;
	}

	@Override
	public Source[] run() {

		// The library path is set before instance() is called, so the path is in place when the
		// manager is obtained.
		SourceManager.setLibraryPath(this.dllPath);

		Source[] scanners = null;
		try {
			scanners = SourceManager.instance().getAllSources();
		} catch (JTwainException e) {
			Logger.writeError("elcoApplet - getScannerListPrivileged -Error " + e.getMessage());
			// Failure returns null rather than an empty array, so callers must null-check the
			// result.
			return null;
		}
		return scanners;
	}
}
