/*
 * Save-result popup that turns a pipe-separated success message into a readable sentence and maps
 * the status to an information or error icon.
 */
package it.zalderix.applet.file;

import javax.swing.JOptionPane;

public class dialogSalvataggioWord extends customDialogMessage {

	private enum enumMessage{
		success,
		error
	}
	
	public dialogSalvataggioWord(String title, String typedialog, String message) {
		super(title, typedialog, message, false);
	}

	@Override
	protected String componiMessaggio(String typemessage, String message) {
		// On success the message needs at least four |-separated fields: user, file, an unused
		// field, and the operation; u1|doc.rtf|x|UPDATE reads as user u1 updated doc.rtf. Fewer
		// fields throw ArrayIndexOutOfBoundsException.
		String temp[] = message.split("\\|");
		StringBuilder sb = new StringBuilder();
		// valueOf accepts only the exact names success or error; any other status throws
		// IllegalArgumentException.
		enumMessage em = enumMessage.valueOf(typemessage);
		switch (em){
			case success:
				String temp_type = "inserito";
				// Any fourth field other than UPDATE is reported as inserted.
				if ("UPDATE".equalsIgnoreCase(temp[3])) temp_type = "aggiornato";
				sb.append("Salvataggio del file avvenuto con successo!\n");
				sb.append("L'utente "+temp[0]);
				sb.append(" ha correttamente "+temp_type+" il file "+temp[1]);
				break;
			case error:
				sb.append("Errore nel salvataggio del file. Riprovare ad effettuare il salvataggio.\nNel caso in cui l'errore persista contattare l'assistenza.");
				sb.append("("+message+")");
				break;
			default:
				sb.append(message);
				break;
		}
		return sb.toString();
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
