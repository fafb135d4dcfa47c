/*
 * Reads a file's last-modified time inside a privileged action; File.lastModified gives 0 when the
 * file does not exist or cannot be read.
 */
package it.zalderix.applet.privileged;

import java.io.File;
import java.security.PrivilegedExceptionAction;

/**
 * classe per controllare data ultima modifica
 */
public class FileLastModified implements PrivilegedExceptionAction<Long> {

    private File file = null;
    private final String filename;

    public FileLastModified(String name) {
        this.filename = name;
    }

    @Override
    public Long run() throws Exception {
        // The File is built on the first run and reused on later runs.
        if (file == null) {
            file = new File(this.filename);
        }
        return file.lastModified();
    }
}
