package it.zalderix.applet.privileged;

import it.zalderix.applet.base.Logger;
import it.zalderix.applet.elcoApplet;

import java.io.File;
import java.security.PrivilegedExceptionAction;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class SaveDialogPrivileged implements PrivilegedExceptionAction<String> {
	
	private String defaultFileName;
	elcoApplet eA;
	
	public SaveDialogPrivileged(String filename, elcoApplet eA) {
		this.defaultFileName = filename;
		this.eA = eA;
	}
	
	@Override
	public String run() throws Exception {
		
		try {	

			UIManager.setLookAndFeel(
			         "com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
				} catch (Exception e) { }
		
		try {
			JFileChooser sfd = new JFileChooser() {
				public void approveSelection() {
					if (getSelectedFile().exists()) {
						int resp = JOptionPane.showConfirmDialog(this,
								"File gia' esistente,Sovrascrivere?",
								"Attenzione", JOptionPane.YES_NO_CANCEL_OPTION);

						switch (resp) {
						case JOptionPane.YES_OPTION:
							super.approveSelection();
							break;
						case JOptionPane.CANCEL_OPTION:
							super.cancelSelection();
							break;
						case JOptionPane.NO_OPTION:
							break;
						default:
							break;
						}
						return;
					}

					super.approveSelection();
				}
			};


			sfd.setCurrentDirectory(new File(System.getProperty("user.home")));
			sfd.setSelectedFile(new File(this.defaultFileName));

			/*
			 * SCEGLI FILE
			 */
			if (sfd.showSaveDialog(eA) == JFileChooser.APPROVE_OPTION) {
				return sfd.getSelectedFile().getAbsolutePath();
			}
		} catch (Exception e) {
			Logger.writeError("elcoApplet - SaveDialogPrivileged - Error: "
					+ e.getMessage());
		}
		
		return null;		

	}

}
