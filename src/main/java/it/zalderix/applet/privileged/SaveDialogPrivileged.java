/*
 * Shows a Save dialog that starts in the user's home folder with a proposed file name. It returns
 * the chosen absolute path, or null when the user cancels or any exception occurs. An overridden
 * approveSelection asks before overwriting an existing file. The dialog's parent is a transparent
 * window from AlwaysTop, which is disposed after the dialog returns.
 */
package it.zalderix.applet.privileged;

import it.zalderix.applet.base.AlwaysTop;
import it.zalderix.applet.base.Logger;
import it.zalderix.applet.elcoApplet;

import java.awt.Window;
import java.io.File;
import java.security.PrivilegedExceptionAction;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class SaveDialogPrivileged implements PrivilegedExceptionAction<String> {

    private String defaultFileName;
    elcoApplet eA;

    public SaveDialogPrivileged(String def, elcoApplet eA) {
        this.defaultFileName = def;
        this.eA = eA;
    }

    @Override
    public String run() throws Exception {

        try {
            int returnVal;

            JFileChooser fc = new JFileChooser() {
                @Override
                public void approveSelection() {
                    // Only an existing file triggers the question; a new name is approved
                    // directly.
                    if (getSelectedFile().exists()) {
                        int res = JOptionPane.showConfirmDialog(this, "File gia' esistente,Sovrascrivere?", "Attenzione", JOptionPane.YES_NO_CANCEL_OPTION);
                        switch (res) {
                            case JOptionPane.YES_OPTION:
                                super.approveSelection();
                                return;
                            // No keeps the chooser open so another name can be picked, and closing
                            // the question box does the same.
                            case JOptionPane.NO_OPTION:

                                return;
                            case JOptionPane.CLOSED_OPTION:
                                return;
                            case JOptionPane.CANCEL_OPTION:
                                // Cancel closes the whole chooser as cancelled, so run returns
                                // null.
                                super.cancelSelection();
                                return;
                        }
                    }
                    super.approveSelection();
                }
            };

            fc.setCurrentDirectory(new File(System.getProperty("user.home")));
            fc.setSelectedFile(new File(defaultFileName));

            // show transparent wind for always top
            Window winTr = AlwaysTop.createTransparentWin();
            returnVal = fc.showSaveDialog(winTr);
            // hide transparent
            AlwaysTop.disposeTransparentWin(winTr);

            if (returnVal == JFileChooser.APPROVE_OPTION) {
                // Absolute path of the approved file, which may be an existing file the user
                // agreed to overwrite.
                return fc.getSelectedFile().getAbsolutePath();
            }
            return null;

        } catch (Exception e) {
            Logger.writeError("elcoApplet - SaveDialogPrivileged - Error: " + e.getMessage());
            return null;
        }
    }

}
