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
    /**
     * The two-argument constructor leaves this false, so an existing file is never replaced.
     */
    private boolean overwrite = false;
    private byte[] bytes;

    /**
     * Scrittura privilegiata di un array di byte su file, se il file non esiste viene creato al suo interno.
     * @param path String: Percorso del file da scrivere
     * @param bytes array di byte da scrivere
     * @param overwrite Boolean: true = sovrascrivi il file se gia esistente; false comportamento standard
     */
    public FileSave(String filepath, byte[] bytes, boolean overwrite) {
        this.path = filepath;
        this.bytes = bytes;
        this.overwrite = overwrite;
    }

    /**
     * Scrittura privilegiata di un array di byte su file, se il file non esiste viene creato al suo interno.
     * @param path String: Percorso  del file da scrivere
     * @param bytes array di byte da scrivere
     */
    public FileSave(String filepath, byte[] bytes) {
        this.path = filepath;
        this.bytes = bytes;
    }

    @Override
    public Boolean run() throws Exception {
        File file = new File(path).getAbsoluteFile(); // un nome senza cartella e' nella cartella corrente
        try {
            // Missing folders are created first. If mkdirs fails, createNewFile throws and the
            // method returns false.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            // Without overwrite, an existing file makes createNewFile return false. The method
            // then returns false and leaves the file unchanged.
            if (file.exists() && overwrite) {
                file.delete();
            }

            // The bytes are written only into a file this call has just created.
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
