/*
 * Asks a server to lock or unlock a file by posting a form to lockUrl, and reports the outcome as
 * a Boolean. As a PrivilegedAction, run delegates to lockRtfFile, which builds the form fields,
 * sends them through callHttpUrlLock and hands the reply to analizeHttpResponse. A refused or
 * unreadable reply is shown to the user in a dialogSimple popup.
 */
package it.zalderix.applet.file;

import it.zalderix.applet.base.Logger;
import it.zalderix.applet.privileged.HttpPostUrlEncodedFormEntity;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FileLock implements PrivilegedAction<Boolean>{
	
	private final String lockUrl;
	private final boolean lock;
	/**
	 * Empty by default, so the two-argument constructor still produces a well-formed log message.
	 */
	private String filename="";

	public FileLock(String lockUrl, boolean lock) {
		this.lockUrl = lockUrl;
		this.lock = lock;
	}
	
	public FileLock(String lockUrl, boolean lock, String filename) {
		this(lockUrl, lock);
		this.filename = filename;
	}
	
	@Override
	public Boolean run() {
		return lockRtfFile();
	}

	public Boolean lockRtfFile(){
		String json_message = "";
	    // An empty URL, in any case, skips the request, logs an error and returns false.
	    if (!"".equalsIgnoreCase(lockUrl)){
	    	//Creo la lista con i dati da passare all'applicazione
	    	ArrayList<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
	    	String azione = "RTF:CLOSE";
	    	// The lock flag chooses both the form action (LOCK or UNLOCK) and the logged action
	    	// (RTF:OPEN or RTF:CLOSE).
	    	if (lock){
	    		azione = "RTF:OPEN";
	    		valuePairs.add(new BasicNameValuePair("azione","LOCK"));
	    	} else {
	    		valuePairs.add(new BasicNameValuePair("azione","UNLOCK"));
	    	}
	    	valuePairs.add(new BasicNameValuePair("log","TRUE"));
	    	String json = "{\"action\":\"%s\", \"messaggio\":\"%s\"}";
			// Backslashes are doubled before quotes are escaped, so the escape backslashes added
			// for quotes are not doubled again; C:\doc"x becomes C:\\doc\"x inside the JSON
			// string.
			String logParameters = String.format(json, azione, filename.replace("\\", "\\\\").replace("\"", "\\\""));
	    	valuePairs.add(new BasicNameValuePair("logParameters",logParameters));
	    	json_message = callHttpUrlLock(valuePairs);
	    	return  analizeHttpResponse(json_message);
	    } else {
		   Logger.writeError("Url di lock non definita");
	       return false;
	    }
	}

	public String callHttpUrlLock(ArrayList<NameValuePair> postParams) {
	  return AccessController.doPrivileged(new HttpPostUrlEncodedFormEntity(lockUrl, postParams));
	}
	
	/**
	 * Reads status and message from the JSON reply; a parse error or a missing key raises
	 * JSONException, which becomes status error with the exception text appended.
	 */
	public Boolean analizeHttpResponse(String pshttpresponse){
		String status = "";
		String message = "";
	    String TITLE = "Controllo file già aperto";
		try {
 			JSONObject json = new JSONObject(pshttpresponse);
 			status = json.get("status").toString();
 			message = json.get("message").toString();
 		} catch (JSONException e) {
 			status = "error";
 			message = "Errore nel messaggio di json di comunicazione da whale"+e.getMessage();
 			Logger.writeError(message);
 		}
 		// The result depends on the message field, not on status: only a message equal to OK,
 		// ignoring case, returns true, and anything else opens a non-modal popup and returns
 		// false.
 		if ("OK".equalsIgnoreCase(message)) {
 			return true;
 		} else {
 			//mostro la dialog con l'esito del controllo sul file
	 		dialogSimple dialog_documento = new dialogSimple(TITLE, status, message, false);
			dialog_documento.createDialog();
			return false;
 		}
	  }
}
