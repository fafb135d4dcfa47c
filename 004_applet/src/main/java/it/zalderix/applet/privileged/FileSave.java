package it.zalderix.applet.privileged;

import it.zalderix.applet.base.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.security.PrivilegedExceptionAction;

/**
 * classe per salvare su file
 */

public class FileSave implements PrivilegedExceptionAction<Boolean> {

    private String path;
    private boolean overwrite = false;
    private byte[] bytes;

    /**
     * costruttore
     * @param filepath path del file
     * @param bytes contenuto da salvare
     * @param overwrite se true sovrascrive il file
     */
    public FileSave(String filepath, byte[] bytes, boolean overwrite) {
        this.path = filepath;
        this.bytes = bytes;
        this.overwrite = overwrite;
    }

    /**
     * costruttore
     * @param filepath path del file
     * @param bytes contenuto da salvare
     */
    public FileSave(String filepath, byte[] bytes) {
        this.path = filepath;
        this.bytes = bytes;
    }

    @Override
    public Boolean run() throws Exception {
        File file = new File(path);
        try {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            if (file.exists() && overwrite) {
                file.delete();
            }

            if (file.createNewFile()) {
                FileOutputStream fo = null;
                try {
                    fo = new FileOutputStream(file);
                    fo.write(bytes);
                    return true;
                } finally {
                    fo.close();
                    fo = null;
                }
            } else {
                Logger.writeError("elcoApplet - FileSave - Error: impossibile creare il file ");
                return false;
            }

        } catch (Exception e) {
            Logger.writeError("elcoApplet - FileSave - Error: " + e.getMessage());
            return false;
        }
    }
}
