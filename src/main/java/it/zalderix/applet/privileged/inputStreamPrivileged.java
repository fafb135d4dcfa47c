package it.zalderix.applet.privileged;

import it.zalderix.applet.base.Logger;

import java.io.FileInputStream;
import java.security.PrivilegedAction;

/**
 * Privileged action that opens an input stream on a file; returns null on
 * failure.
 * 
 */
public class inputStreamPrivileged implements PrivilegedAction {

    String pathFile;

    public inputStreamPrivileged(String pathFile) {
        this.pathFile = pathFile;
    }

    /**
     * The caller owns the returned stream and must close it; null means the file could not be
     * opened.
     */
    public Object run() {

        try {
            return new FileInputStream(pathFile);

        } catch (Exception e) {
            Logger.writeDebug("elcoApplet - inputStreamPrivileged - error " + e.getMessage());
        }
        return null;
    }
}
