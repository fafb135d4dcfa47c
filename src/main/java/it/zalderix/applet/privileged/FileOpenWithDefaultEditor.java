package it.zalderix.applet.privileged;

import java.awt.Desktop;
import java.io.File;
import java.security.PrivilegedExceptionAction;

/**
 * classe per aprire un file con il programma di default
 */
public class FileOpenWithDefaultEditor implements PrivilegedExceptionAction {

    private final String file;

    /**
     * costruttore
     * @param filepath path del file
     */
    public FileOpenWithDefaultEditor(String filepath) {
        this.file = filepath;
    }

    @Override
    public Boolean run() throws Exception {
        Desktop.getDesktop().open(new File(this.file));
        return true;
    }
}
