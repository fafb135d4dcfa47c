/*
 * Turns the upload server's JSON reply into a log entry and a short-lived popup. The constructor
 * logs the raw reply. run extracts status and message, falling back to status error when parsing
 * fails, and shows both in a dialogSalvataggioWord. It returns true in every case.
 */
package it.zalderix.applet.file;

import it.zalderix.applet.base.Logger;

import java.security.PrivilegedAction;

import org.json.JSONException;
import org.json.JSONObject;

public class GetResponseFromUpload implements PrivilegedAction<Boolean>{

	private final String pjsonmessage;
	private final String TITLE = "Invio al programma whale";
	
	
	public GetResponseFromUpload(String pshttpresponse) {
		Logger.writeInfo("Json di risposta: "+pshttpresponse);
		this.pjsonmessage = pshttpresponse;
	}
	
	@Override
	public Boolean run() {
		String status = "";
		String message = "";
 		try {
 			JSONObject json = new JSONObject(pjsonmessage);
 			status = json.get("status").toString();
 			message = json.get("message").toString();
 		} catch (JSONException e) {
 			status = "error";
 			message = "Errore nel messaggio di json di comunicazione da whale"+e.getMessage();
 			Logger.writeError(message);
 		}
 		Logger.writeInfo("Upload File, stato dell'upload: "+status+" con messaggio "+message);
		//mostro la dialog con l'esito del salvataggio word
 		dialogSalvataggioWord dialog_salvataggio = new dialogSalvataggioWord(TITLE, status, message);
		dialog_salvataggio.createDialog();
		return true;
	}
}
