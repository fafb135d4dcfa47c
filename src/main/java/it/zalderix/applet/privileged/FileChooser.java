package it.zalderix.applet.privileged;

import java.io.File;
import java.security.PrivilegedAction;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * classe per il file chooser
 */
public class FileChooser implements PrivilegedAction<File> {
    private final String[] extensions;
    private final String description;
    private final String initialpath;
    private final boolean directory;

    /**
     * costruttore
     * @param desc descrizione del filtro sulle estensioni
     * @param onlyFolder se true il chooser mostra solamente le directory/cartelle
     * @param extensions estensioni accettate dal filtro
     * @param initialpath path per aprire il file browser
     */
    public FileChooser(String desc, boolean onlyFolder, String[] extensions, String initialpath) {
        this.description = desc;
        this.directory = onlyFolder;
        this.extensions = extensions;
        this.initialpath = initialpath;
    }

    @Override
    public File run() {
        JFileChooser j = new JFileChooser();
        if (directory) {
            j.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            // In folder mode the description and extensions are ignored, and removing the
            // accept-all filter leaves only folders selectable.
            j.setAcceptAllFileFilterUsed(false);
        } else {
            // Outside folder mode extensions must be non-null and non-empty, or
            // FileNameExtensionFilter throws IllegalArgumentException.
            FileNameExtensionFilter fil = new FileNameExtensionFilter(description, extensions);
            j.setFileFilter(fil);
        }
        // A null or empty initial path leaves the chooser on its default directory.
        if (this.initialpath != null && !"".equalsIgnoreCase(this.initialpath)) {
            j.setCurrentDirectory(new File(this.initialpath));
        }

        int returnValue = j.showOpenDialog(null);
        if (returnValue == JFileChooser.APPROVE_OPTION) {
            return j.getSelectedFile();
        } else {
            return null;
        }
    }
}
