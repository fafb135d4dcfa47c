/*
 * Checks whether a file is held open elsewhere by trying to open it for appending inside a
 * privileged action. A missing file gives false, and a failed open counts as "open" and gives
 * true. A successful open gives false, except that with the TO_OPEN state the call first waits ten
 * seconds and then gives true. A failed open also switches the stored state to OPENED, so later
 * runs of the same instance no longer take the waiting path.
 */
package it.zalderix.applet.privileged;

import it.zalderix.applet.base.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.PrivilegedAction;

/**
 * classe per controllare aperturea di file
 */
public class FileIsOpen implements PrivilegedAction<Boolean> {

    /**
     * Decides what a successful open means: only TO_OPEN turns it into true, and only after the
     * wait.
     */
    private FileIsOpenStatus initialState = null;
    private File file = null;

    /**
     * costruttore
     * @param file file
     * @param initialState stato iniziale
     * @see it.zalderix.applet.privileged.FileIsOpenStatus
     */
    public FileIsOpen(File file, FileIsOpenStatus initialState) {
        this.initialState = initialState;
        this.file = file;
    }

    /**
     * costruttore
     * @param filepath path del file
     * @param initialState stato iniziale
     * @see it.zalderix.applet.privileged.FileIsOpenStatus
     */
    public FileIsOpen(String filepath, FileIsOpenStatus initialState) {
        this(new File(filepath), initialState);
    }

    @Override
    public Boolean run() {
        boolean result = false;
        FileOutputStream fos = null;
        try {
            Logger.writeInfo("Controllo l'esistenza del file in quel path");
            if (!file.exists()) {
                Logger.writeError("Il file non esiste");
                return result;
            }

            Logger.writeInfo("Controllo se il file è aperto");
            // Append mode leaves the file's content untouched, so the open itself is the probe; a
            // FileNotFoundException here is read as the file being held by another process.
            fos = new FileOutputStream(file, true);
            result = false;
            fos.close();

            if (initialState == FileIsOpenStatus.TO_OPEN) {
                Logger.writeInfo("File da aprire, riprovo dopo 10 secondi");
                try {
                    // Blocks the calling thread for 10000 ms; an interrupt is only logged and the
                    // result is still true.
                    Thread.sleep(10000);
                } catch (InterruptedException ex) {
                    Logger.writeError("Eccezione nella gestione del thread sleep: " + ex.getMessage());
                }
                result = true;
            }
        } catch (FileNotFoundException e) {
            Logger.writeInfo("File non trovato o aperto in un altro processo: " + e.getMessage());
            result = true;
            // Stored on the instance, so a later run of this same object gives false on a
            // successful open instead of waiting.
            initialState = FileIsOpenStatus.OPENED;
        } catch (IOException e) {
            Logger.writeInfo("File non trovato o aperto in un altro processo: " + e.getMessage());
            result = true;
            initialState = FileIsOpenStatus.OPENED;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ex) {
                Logger.writeError("Eccezione nella chiusura del filestreamoutput");
            }
            fos = null;
        }
        return result;
    }
}
