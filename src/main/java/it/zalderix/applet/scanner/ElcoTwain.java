package it.zalderix.applet.scanner;

import com.asprise.util.jtwain.Source;

import it.zalderix.applet.base.Base64;
import it.zalderix.applet.base.Logger;
import it.zalderix.applet.base.Utils;
import it.zalderix.applet.elcoApplet;
import it.zalderix.applet.privileged.FileSave;
import it.zalderix.applet.privileged.GetArrayBytesFromUrl;
import it.zalderix.applet.privileged.HttpPostUrlEncodedFormEntity;
import it.zalderix.applet.privileged.ScannerGetList;
import it.zalderix.applet.privileged.ScannerScan;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scanner access through JTwain. When the native library cannot be linked, the DLL is downloaded
 * from the applet code base at most once per instance.
 */
public class ElcoTwain {
	private elcoApplet applet;
	private boolean tried_install = false;
	
	public ElcoTwain(elcoApplet applet){
		this.applet = applet;
	}
	
	private String getDllPath(String dll_path){
		return Utils.replaceEnvWithDef(dll_path, "C:\\Windows\\System32\\AspriseJTwain.dll");
	}
	
	/**
	 * Recupera la lista degli scanner installati.
	 */
	public JSONObject getScannerList(String dllPath){
		// Always returns {"scanners": [...]}; any failure leaves the list empty or partial instead
		// of throwing.
		Logger.writeDebug("getScannerList - inizio");
		dllPath = this.getDllPath(dllPath);
		Logger.writeDebug("getScannerList - dllPath: "+dllPath);
		JSONArray scanners = new JSONArray();
		JSONObject tor = new JSONObject();
		try {
			Source[] elenco;
			try {
				elenco = AccessController.doPrivileged(new ScannerGetList(dllPath));
			} catch(UnsatisfiedLinkError ule){ //tentiamo anche nel caso di UnsatisfiedLinkError
				// If the install is not possible, the list is empty, so a missing DLL looks the
				// same as having no scanners.
				if(tryInstall(dllPath))
					elenco = AccessController.doPrivileged(new ScannerGetList(dllPath));
				else
					elenco = new Source[0];
			}		
			
			for (Source source : elenco) {
				Logger.writeDebug("getScannerList - source "+source.getSourceName());
				scanners.put(source.getSourceName());
			}
		} catch (Exception e) {
			Logger.writeError("elcoApplet - getScannerList -Error "+e.getMessage());
		}
		tor.put("scanners", scanners);
		return tor;
	}
	
	
	
	/**
	 * Restituisce le risoluzioni dei monitor collegati
	 * @return array JSON di risoluzioni, nel formato: [{left: 0, top:0, width:1024, height:786}, {left: 1024, top:0, width:1024, height:786}]
	 */
	public String getScreenResolution(){
		JSONArray tor = new JSONArray();
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] gs = ge.getScreenDevices();
		for (int i = 0, len=gs.length; i < len; ++i) {
		    GraphicsDevice device = gs[i];
		    GraphicsConfiguration[] gcs = device.getConfigurations();
		    // Every configuration of every device adds one entry, so a device with several
		    // configurations appears several times.
		    for (GraphicsConfiguration gc : gcs) {
		    	JSONObject obj = new JSONObject();
		    	Rectangle bounds = gc.getBounds();
		    	try {
					obj.put("left", bounds.x);
					obj.put("top", bounds.y);
					obj.put("width", bounds.width);
					obj.put("height", bounds.height);
				} catch (Exception e) {
					// errore ignorato: l'oggetto viene aggiunto comunque
				}
		    	tor.put(obj);
		    }
		}
		
		return tor.toString();
	}
	
	
	/**
	 * Esegue la scansione, e invia il risultato alla url tramite application/x-www-form-urlencoded
	 * @param name Nome dello scanner
	 * @param url URL dove inviare il file
	 * @param filename Nome del file da inviare
	 * @param IDEN identificativo anagrafico
	 */
	public String scan(String name, String dll_path, String params, String url, String filename, String IDEN){
		String encoding = "";
		// Failures return "KO$" followed by the exception message instead of throwing; on success,
		// the result of the privileged post is returned.
		try{
			encoding = scanGet(name, dll_path, params);
			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("txtNomeAllegato", filename));
			nvps.add(new BasicNameValuePair("IDEN_ANAG", IDEN));
			// The whole scan travels Base64-encoded in one form field, which makes it about a
			// third larger than the raw bytes.
			nvps.add(new BasicNameValuePair("FileBase64", encoding));
			HttpPostUrlEncodedFormEntity post = new HttpPostUrlEncodedFormEntity(url, nvps);
			String tor = AccessController.doPrivileged(post);
			return tor;
		}catch(Exception e){
			Logger.writeError("elcoApplet - scan - Error: "+e.getMessage());
			return "KO$"+e.getMessage();
		}
	}
	
	
	/**
	 * Esegue la scansione, e invia il risultato alla url tramite application/x-www-form-urlencoded
	 * @param name Nome dello scanner
	 * @param url URL dove inviare il file
	 * @param params Parametri aggiuntivi nel formato JSON: {nomeParametro1: valoreParametro1, nomeParametro2: valoreParametro2}
	 * Se tra i parametri c'è una chiave 'fileParameterName' allora il nome con cui verrà indicato il file da inviare verrà letto dal suo valore, un esempio
	 * passando questo URL: www.host.example
	 * e il seguente JSON come parametri aggiuntivi: {fileParameterName: file, TIPO: ORIGINALE, NOTE: nessuna}
	 * conterrà i seguenti dati:
	 * TIPO=ORIGINALE&NOTE=nessuna&file=CONTENUTO_DEL_FILE.PDF   (in base64)
	 */
	public String scanGeneric(String name, String dll_path, String url, String params, String request){
		String encoding = "";
		try{
			Logger.writeDebug("scanGeneric, scanner:"+name);
			Logger.writeDebug("scanGeneric, dllPath:"+dll_path);
			Logger.writeDebug("scanGeneric, url:"+url);
			// Scanner options come from request, while params holds the form fields.
			encoding = scanGet(name, dll_path, request);
			
			Logger.writeDebug("Dimensione file codificato Base64: "+encoding.length());
			
			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();

			JSONObject JSONparams = new JSONObject(params);
			Iterator<String> i = JSONparams.keys();
			Logger.writeDebug("Numero di parametri: "+JSONparams.length());
			// This is the name of the file field when params has no fileParameterName key.
			String fileParameterName = "FileBase64";
			while(i.hasNext()){
				String key = i.next();
				// fileParameterName is consumed here and is never sent as a field of its own.
				if("fileParameterName".equals(key))
					fileParameterName = JSONparams.getString(key);
				else
					nvps.add(new BasicNameValuePair(key, JSONparams.getString(key)));
			}
			// The file field is always appended after all the other params.
			nvps.add(new BasicNameValuePair(fileParameterName, encoding));
			
			HttpPostUrlEncodedFormEntity post = new HttpPostUrlEncodedFormEntity(url, nvps);
			String tor = AccessController.doPrivileged(post);
			
			return tor;
		}catch(Exception e){
			Logger.writeError("elcoApplet - scanGeneric - Error: "+e.getMessage());
			return "KO$"+e.getMessage();
		}
	}
	
	/**
	 * Esegue la scansione, e restituisce il file in formato base 64
	 * @param name Nome dello scanner
	 */
	public String scanGet(String name, String dll_path, String params) throws PrivilegedActionException{
		dll_path = this.getDllPath(dll_path);
		String encoding = "";
		byte[] arraybyte = null;
		
		try{
			// A missing native library shows up as UnsatisfiedLinkError, which is an Error and not
			// an Exception, hence the separate catch.
			arraybyte = AccessController.doPrivileged(new ScannerScan(name, dll_path, params));
		}catch(UnsatisfiedLinkError ule){ //tentiamo anche nel caso di UnsatisfiedLinkError
			// When the install is not possible, the link error propagates to the caller.
			if(tryInstall(dll_path))
				arraybyte = AccessController.doPrivileged(new ScannerScan(name, dll_path, params));
			else
				throw ule;
		}
			
		
		try {
			// On an encoding failure the result is an empty string, which callers send as it is.
			encoding = Base64.Encode(arraybyte);
		} catch (Exception e) {
			encoding = "";
			Logger.writeError("elcoApplet - scanGet - "+e.getMessage());
		}
		
		return encoding;
	}
	
	
	private boolean tryInstall(String dll_path){
		boolean tor = false;
		String os_name = System.getProperty("os.name").toLowerCase();
		
		// tried_install is set before the download, so a failing download is never retried by this
		// instance; systems other than Windows never install.
		if(!tried_install && os_name.indexOf("windows") >=0){
			tried_install = true;
			try {
				String dll_to_copy;
				// The applet parameter jtwain_dll names the file under the code base, with
				// AspriseJTwain.dll as the default.
				if((dll_to_copy = applet.getParameter("jtwain_dll")) == null) dll_to_copy = "AspriseJTwain.dll";
				
				byte[] buffer =  AccessController.doPrivileged(new GetArrayBytesFromUrl(applet.getCodeBase().toString()+dll_to_copy));
				// FileSave's result is the return value; the DLL is written to the same path that
				// is later passed to the scanner actions.
				tor = AccessController.doPrivileged(new FileSave(dll_path, buffer));
				Logger.writeInfo("Dll salvata nella cartella "+dll_path);
			} catch (PrivilegedActionException e) {
				Logger.writeError("Errore download dll - "+e.getMessage());
			}
		} else
			Logger.writeInfo("Copia della dll gia' tentata, presumibilmente senza successo.");
		
		return tor;
	}
}
