package it.zalderix.applet.privileged;

import it.zalderix.applet.base.Logger;

import java.io.File;
import java.io.IOException;
import java.security.PrivilegedAction;

import org.apache.commons.io.FileUtils;

public class FileMove implements PrivilegedAction<Boolean> {

    private final File origin;
    private final String newFilename;
    private final String newFolder;

    public FileMove(File file, String newFilename, String newFolder) {
        this.origin = file;
        this.newFilename = newFilename;
        this.newFolder = newFolder;
    }

    @Override
    public Boolean run() {
        if (this.newFilename == null && this.newFolder == null) {
            Logger.writeError("FileMove: newFilename e newFolder entrambi null");
            return false;
        }

        if (this.newFolder == null) {
            // se non c'è il nuovo path rimane nella stessa cartella e rinomino il file
            Logger.writeDebug("FileMove: rinomino il file in " + this.newFilename);
            // renameTo reports failure only as false, without an exception or log entry.
            return this.origin.renameTo(new File(origin.getParent() + "/" + this.newFilename));
        } else {
            // se esistono sia il path che il nuovo filename aggisco sul path
            // se esistono solo il path ripropongo il nome del file originale
            // se esiste solo il filename ripropongo il path originale, ma hanno sempre
            // una priorità maggiore le impostazioni del path
            String folderTarget = this.newFolder + "/" + (this.newFilename == null ? this.origin.getName() : this.newFilename);
            Logger.writeDebug("FileMove: sposto il file in " + folderTarget);

            try {
                // moveFile throws when the target already exists, so an existing file is never
                // overwritten and the call returns false.
                FileUtils.moveFile(this.origin, new File(folderTarget));
                return true;
            } catch (IOException ex) {
                Logger.writeError("FileMove: " + ex.getLocalizedMessage());
                return false;
            }
        }
    }
}
