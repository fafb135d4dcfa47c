/*
 * Popup that shows the message text unchanged, with an information icon for status success and an
 * error icon for error; any other status string makes enumMessage.valueOf throw
 * IllegalArgumentException.
 */
package it.zalderix.applet.file;

import javax.swing.JOptionPane;

public class dialogSimple extends customDialogMessage{
	
	private enum enumMessage{
		success,
		error
	}

	public dialogSimple(String title, String typedialog, String message, boolean modal) {
		super(title, typedialog, message, modal);
	}

	@Override
	protected String componiMessaggio(String typemessage, String message) {
		return message;
	}

	@Override
	protected int tipologiaMessaggio(String typemessage) {
		enumMessage em = enumMessage.valueOf(typemessage);
		switch (em){
			case success:
				return JOptionPane.INFORMATION_MESSAGE;
			case error:
				return JOptionPane.ERROR_MESSAGE;
			default:
				return JOptionPane.PLAIN_MESSAGE;
		}
	}
}
