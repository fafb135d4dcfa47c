/*
 * Base for short-lived popups. createDialog places a JOptionPane with no buttons in a JDialog
 * owned by a new JFrame, then shows it centred and always on top. After five seconds a background
 * thread hides and disposes the dialog and the frame. Subclasses supply the text and the
 * JOptionPane message type, both derived from the dialog type string.
 */
package it.zalderix.applet.file;

import it.zalderix.applet.base.Logger;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public abstract class customDialogMessage {

	private String typedialog;
	private String title;
	private String message;
	private boolean modal;
	
	public customDialogMessage(String title, String typedialog, String message, boolean modal){
		this.title = title;
		this.typedialog = typedialog;
		this.message = message;
		this.modal = modal;
	}
	
	public void createDialog(){
		//costruisco un frame
		final JFrame jframeWindow = new JFrame();
		
		// The empty options array leaves the pane without buttons.
		JOptionPane jopType = new JOptionPane(componiMessaggio(typedialog, message),tipologiaMessaggio(typedialog), JOptionPane.DEFAULT_OPTION, null, new Object[] {});
		
		
		final JDialog dialog = new JDialog(jframeWindow, title);
		dialog.setContentPane(jopType);
		dialog.setSize(200,200);
		dialog.pack();
		dialog.setVisible(true);
		dialog.setAlwaysOnTop(true);
	    dialog.setLocationRelativeTo (null);
	    dialog.setModal(modal);
	    // The sleep runs on its own thread, so createDialog returns at once; disposing the owner
	    // frame as well releases its window resources.
	    new Thread(new Runnable() {
            public void run() {
            	try{
                	//Eseguo un thread per distruggere la dialog
                	//Chiamo la funzione bloccante sleep
                    Thread.sleep(5000);
                    dialog.setVisible(false);
                    dialog.dispose();
                    jframeWindow.dispose();
                }catch (Exception e){
                	Logger.writeError("Errore nella gestione del thread di distruzione della dialog :\n"+e.getMessage());
                }
            }
        }).start();
	}
	
	protected abstract String componiMessaggio(String typemessage, String message);
	
	protected abstract int tipologiaMessaggio(String typemessage);
	
}
