/*
 * Shows a Swing save dialog that starts in the user's home folder with a default PDF name, and
 * prints the chosen path. A local JFileChooser subclass intercepts approval, so saving over an
 * existing file first asks the user to confirm.
 */
package it.zalderix.applet.test;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class testFileChooser {

	public static void main(String[] args) {
		JPanel panel = new JPanel();
		 
	  /* Use an appropriate Look and Feel */
	  try 
	  {
	     // If this look and feel cannot be loaded, the error is swallowed and the default look
	     // stays.
	     UIManager.setLookAndFeel
		  ("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
	  }
	  catch (Exception e) {};
	   
	  /* Extend the save dialog with a "File exists" check. */
	  class MyFileChooser extends JFileChooser 
	  {
	     public void approveSelection()
	     {
	        File f = getSelectedFile();
	 
	        /* Prevent file overwrite */
	        if(f.exists() && getDialogType()==SAVE_DIALOG)
	        {
	          int result = JOptionPane.showConfirmDialog(this,
	              "File gia' esistente,Sovrascrivere?","Attenzione", 
	              JOptionPane.YES_NO_CANCEL_OPTION);
	 
	           // Yes approves and closes the dialog. No or closing the prompt returns to the
	           // chooser so another name can be picked. Cancel closes the chooser as cancelled.
	           switch (result)
		   {
	               case JOptionPane.CLOSED_OPTION:
	                    return;
	               case JOptionPane.YES_OPTION:
	                    super.approveSelection();
	                    return;
	               case JOptionPane.NO_OPTION:
	                    return;
	               case JOptionPane.CANCEL_OPTION:
	                    cancelSelection();
	                    return;
		       default: break;
	            }
	       }
	     // Reached for open dialogs, for files that do not exist yet, and when the prompt returns
	     // a value not listed above.
	     super.approveSelection();
	  }
	}
 
	/* Create the FileChooser */
	JFileChooser chooser= new MyFileChooser();
	    
	/* Set the default dir / file to save */
	chooser.setCurrentDirectory(new File(System.getProperty("user.home")));
	String extension = "pdf";
	String fileName = "fileToSave." + extension;
	// Proposes fileToSave.pdf as the default name.
	chooser.setSelectedFile(new File(fileName));	
	
	/* Show the SAVE_DIALOG */
	
	int showDialog = 0;
	showDialog = chooser.showSaveDialog(panel);
	
	// Any other result, such as ERROR_OPTION, prints nothing.
	switch(showDialog){
	
		case JFileChooser.CANCEL_OPTION: // CANCELLO
		break;
		
		case (JFileChooser.APPROVE_OPTION): // SELEZIONO
			/* Show the selected file */
			   File savedFile = chooser.getSelectedFile();
			   System.out.println("Save as file: " + savedFile.getAbsolutePath());
		
		break;
	}
	
	}

}
