package it.zalderix.applet;

import it.zalderix.applet.aMQ.ElcoActiveMQ;
import it.zalderix.applet.base.Base64;
import it.zalderix.applet.base.Logger;
import it.zalderix.applet.base.MD5;
import it.zalderix.applet.base.Utils;
import it.zalderix.applet.file.FileLock;
import it.zalderix.applet.file.FileMonitorAndUpload;
import it.zalderix.applet.file.FileMonitorTimer;
import it.zalderix.applet.firma.ElcoSignException;
import it.zalderix.applet.firma.RetrieveSignInfo;
import it.zalderix.applet.firma.SignInfo;
import it.zalderix.applet.privileged.CertInfoPrivileged;
import it.zalderix.applet.privileged.CleanCacheDirectory;
import it.zalderix.applet.privileged.FileChooser;
import it.zalderix.applet.privileged.FileIsOpen;
import it.zalderix.applet.privileged.FileIsOpenStatus;
import it.zalderix.applet.privileged.FileMove;
import it.zalderix.applet.privileged.FileOpenWithDefaultEditor;
import it.zalderix.applet.privileged.FileSave;
import it.zalderix.applet.privileged.GetArrayBytesFromUrl;
import it.zalderix.applet.privileged.GetMediaTrays;
import it.zalderix.applet.privileged.GetSystemInfo;
import it.zalderix.applet.privileged.HttpPostStringEntity;
import it.zalderix.applet.privileged.InetGetCanonicalHostName;
import it.zalderix.applet.privileged.InetGetHostAddress;
import it.zalderix.applet.privileged.InetGetHostName;
import it.zalderix.applet.privileged.InetGetInetAddress;
import it.zalderix.applet.privileged.LogoutUrl;
import it.zalderix.applet.privileged.PdfPrinterGetDefaultPrinterName;
import it.zalderix.applet.privileged.PdfPrinterGetPrinterList;
import it.zalderix.applet.privileged.Processes;
import it.zalderix.applet.privileged.SaveDialogPrivileged;
import it.zalderix.applet.privileged.getImageCapturePrivileged;
import it.zalderix.applet.privileged.getSmartCardIDPrivileged;
import it.zalderix.applet.privileged.imageCapturePrivileged;
import it.zalderix.applet.privileged.signPrivileged;
import it.zalderix.applet.scanner.ElcoTwain;
import it.zalderix.applet.smartCard.login.CardListenerInterface;
import it.zalderix.applet.stampa.ElcoPdfOne;

import java.applet.AppletContext;
import java.applet.AudioClip;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Timer;

import javax.swing.JApplet;
import javax.swing.UIManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class elcoApplet extends JApplet {
	private static final long serialVersionUID = 1L;
	public ElcoActiveMQ aMQ = null;
	private AppletContext apContext;
	private String brokerUrl;
	private String client_id;

	/**
	 * The current document, shared by viewing, signing, hashing, Base64 and saving.
	 */
	private byte[] Document;
	private String errorTopic = "fenixError";
	public String FENIX_LOGGER = "NS_FENIX_TOP.APPLET_LOGGER";
	private InetAddress inet_address = null;
	private ElcoPdfOne pdfone;
	private static Properties p;
	private ElcoTwain twain;
	private String PKCS11_PROVIDER = null;
	private String serverUrl = null;
	private String sessionID = null;
	private String SOUND_FOLDER = "sound/";
	public int TimeoutDownloadPdf = 0;
	private String topic;

	public Runtime runtime;
	public int MB = 1024 * 1024;
	/**
	 * At most one tracked thread per method name.
	 */
	private HashMap<String, RunThread> runThreads = new HashMap<String, RunThread>();
	/**
	 * Upload timers keyed by file name, not by full path.
	 */
	private final HashMap<String, Timer> file_monitors = new HashMap<>();
	/**
	 * The last file chosen in chooseAndOpenFile, used by moveOpenFile.
	 */
	private File file_locale;
	static {
		try {
			// If the Windows look and feel is unavailable, the default one stays.
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (Exception e) {
		}
	}

	/**
	 * Recupera il valore di una proprietà
	 * 
	 * @param key
	 *            valore voluto
	 * @return valore
	 */
	public static String getProperty(String key) {
		// Loaded once into a static table shared by all instances. If loading fails, p stays empty
		// but non-null, so there is no retry and every key returns null.
		if (p == null) {
			p = new Properties();
			Class<?> c = elcoApplet.class;
			try {
				// The resource is looked up next to this class, as elcoApplet.properties in its
				// package.
				p.load(c.getResourceAsStream(c.getSimpleName() + ".properties"));
			} catch (IOException e) {
				Logger.writeError("getParametro - " + e.getMessage());
			}
		}
		return p.getProperty(key);
	}

	/**
	 * Escape di una stringa da inserire in un letterale javascript tra apici
	 */
	public static String escapeJs(String s) {
		if (s == null) {
			return null;
		}
		// Backslashes are doubled before quotes and line breaks are escaped; otherwise the
		// backslashes added for those would be doubled again. Example: a'b\c becomes a\'b\\c.
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
	}

	/**
	 * Nasconde un valore riservato nei log
	 */
	private static String maskSecret(String s) {
		// Null stays null so the log still shows whether a value was present. Any other value,
		// even empty, becomes four asterisks.
		return s == null ? null : "****";
	}

	/**
	 * Initialize Activemq connection
	 * 
	 * @return ActiveMQ
	 */
	private ElcoActiveMQ getAMQ() {
		if (this.aMQ == null) {
			initActiveMQ();
		} else {
			Logger.writeError("getAMQ - non attivo");
		}
		return aMQ;
	}

	/**
	 * Start receiving notifications
	 */
	public void AMQReceive(String topic, String selector, String messageId) {
		Logger.writeInfo("elcoApplet -  AMQReceive - init Start ");
		try {
			// A null broker and a failed receive both end in the page warning below. The message
			// is escaped because it goes into a quoted JavaScript literal.
			getAMQ().receive(topic, selector, messageId);
		} catch (Exception e) {
			CallJS("NOTIFICA.warning({message:'Ricezione notifiche non attiva!',title: 'ATTENZIONE!',timeout:0});" + this.FENIX_LOGGER + ".warn('Ricezione notifiche non attiva - " + escapeJs(e.getMessage()) + "');");
		}
		Logger.writeInfo("elcoApplet - AMQReceive - init Fine ");
	}

	/**
	 * run js function from applet
	 * 
	 * @param param
	 *            javascript code
	 */
	public void CallJS(final String param) {

		try {
			Logger.writeDebug("elcoApplet - CallJS - param:" + param);
			// The code runs in the page through a javascript: URL, so any text built into it must
			// go through escapeJs first. Failures are only logged.
			URL url = new URL("javascript:" + param);
			apContext.showDocument(url);
		} catch (Exception e) {
			Logger.writeError("elcoApplet - CallJS - Error:" + e.getMessage());
		}
	}

	/**
	 * Delete all files from the indicated directory
	 * 
	 * @param directory
	 *            target
	 */
	public void clearDirectory(final String directory) {
		try {
			AccessController.doPrivileged(new CleanCacheDirectory(directory));
		} catch (Exception e) {
			Logger.writeError("elcoApplet - clearDirectory - " + e.getMessage());
		}
	}

	/**
	 * Send a post to a url ... with param & headers
	 * 
	 * @param url
	 *            server address
	 * @param param
	 *            a stringified url FormData
	 * @param headers
	 *            header of the reserved connection request
	 * @return server response, "KO" on error
	 */
	public String postCall(final String url, final String param, final String headers) {
		try {

			// The reply body is returned as is. On failure the method returns "KO", which a caller
			// cannot tell apart from a server that replies "KO".
			return AccessController.doPrivileged(new HttpPostStringEntity(url, headers, param));
		} catch (Exception e) {
			Logger.writeError("elcoApplet - postCall - " + e.getMessage());
			e.printStackTrace();
			return "KO";
		}
	}

	/**
	 * unload applet
	 */
	@Override
	public void destroy() {

		// The viewer is released first; logout, broker and timers follow.
		if (pdfone != null) {
			pdfone.destroy();
			pdfone = null;
		}
		/* Logout automatico */
		if ("S".equalsIgnoreCase(getParameter("logoutOnDestroy")) && sessionID != null && !sessionID.equals("")) {
			try {
				AccessController.doPrivileged(new LogoutUrl(serverUrl + "../Logout?SID=" + sessionID));
				Logger.writeInfo("elcoApplet - destroy - Effettuato logout con SID: " + maskSecret(sessionID));
			} catch (Exception e) {
				Logger.writeError("destroy - LogoutUrl - " + e.getMessage());
			}

		}
		Logger.writeDebug("destroyed");

		// aMQ is only created on first use, so it may still be null here.
		if (aMQ != null) {
			aMQ.destroy();
		}
		// Cancelling stops further uploads, and clearing lets a later call start fresh.
		for (Timer monitor : file_monitors.values())
			monitor.cancel();
		file_monitors.clear();
	}

	/**
	 * Launch the passed program
	 * 
	 * @param program
	 *            path to the executable
	 * @param argument
	 *            some args to pass to the program
	 * @return returns -1 if the exec fails otherwise the returning code of the
	 *         called program
	 */
	public int executeProgram(String program, String argument) {
		int exitCode = -1;
		try {
			// rundll32 with url.dll,FileProtocolHandler opens the target with its associated
			// Windows handler. program and argument are joined with no separator into one
			// argument. The result is rundll32's exit code, and -1 stays when exec or waitFor
			// fails.
			exitCode = Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", program + argument }).waitFor();
		} catch (Exception e) {
			Logger.writeError("elcoApplet - executeProgram - exitCode(" + exitCode + ") - " + e.getMessage());
		}
		return exitCode;
	}

	public void executeSound(String sound) {
		if (sound != null && !sound.equals("")) {
			try {
				// The sound name is resolved against the document base under sound/, e.g. "ok.wav"
				// gives sound/ok.wav next to the page. Null or empty names play nothing.
				getAudioClip(this.getDocumentBase(), SOUND_FOLDER + sound).play();
				Logger.writeDebug("elcoApplet - executeSound - executed");
			} catch (Exception e) {
				Logger.writeError("elcoApplet - executeSound - " + e.getMessage());
			}
		}
	}

	public JSONObject salvaSuFile(String suggestedName) {
		JSONObject response = null;
		Boolean resp = null;
		try {

			response = new JSONObject();
			// A null or empty path means the dialog was cancelled and gives status FF. The
			// document is written with overwrite enabled.
			String path = AccessController.doPrivileged(new SaveDialogPrivileged(suggestedName, this));
			Logger.writeDebug("elcoApplet - salvaSuFile - path: " + path);
			if (path != null && !path.equals("")) {
				resp = AccessController.doPrivileged(new FileSave(path, getDocument(), true));
				if (resp) {
					response.put("status", "OK");
					response.put("message", path);
				} else {
					response.put("status", "KO");
					response.put("message", "Impossibile salvare il file");
				}
			} else {
				response.put("status", "FF");
				response.put("message", "Annullato dall'utente");
			}
		} catch (Exception e) {
			Logger.writeError("elcoApplet - salvaSuFile - " + e.getMessage());
			response.put("status", "KO");
			response.put("message", e.getMessage());
		}
		Logger.writeDebug("elcoApplet - salvaSuFile - response: " + response.toString());
		return response;

	}

	/**
	 * Sign the current document
	 * 
	 * @param className
	 *            signatory
	 * @param pin
	 *            PIN of the smart card, passed on to the signatory
	 * @return status OK signature performed; FF signature aborted; KO error
	 */
	protected JSONObject Firma(String className, String pin) {
		JSONObject response = null;
		Object resp = null;
		try {
			response = new JSONObject();

			// signPrivileged returns either the signed bytes or the exception as a value, so
			// errors are sorted by type below instead of being caught.
			resp = AccessController.doPrivileged(new signPrivileged(className, pin, this));
			// runtime is set in init. Before init this line throws and the call ends as KO.
			Logger.writeDebug("elcoApplet Firma: JVM memory: " + (runtime.totalMemory() - runtime.freeMemory()) / MB);
			// An IOException is reported as FF (aborted), any other exception as KO, and bytes as
			// OK.
			if (resp instanceof IOException) {
				response.put("status", "FF");
				response.put("message", ((IOException) resp).getMessage());
				return response;
			} else if (resp instanceof Exception) {
				throw (Exception) resp;
			} else {
				// A successful signature replaces the current document, so later MD5, Base64 or
				// save calls use the signed bytes.
				Document = (byte[]) resp;
				response.put("status", "OK");
				response.put("message", "");
			}

		} catch (Exception e) {
			Logger.writeError("elcoApplet - Firma - Error: " + e);
			this.CallJS(this.FENIX_LOGGER + ".error('Errore firma - " + escapeJs(e.getMessage()) + "');");
			try {
				response.put("status", "KO");
				response.put("message", e.getMessage());
			} catch (JSONException e1) {
				Logger.writeError("elcoApplet - Firma - Error: " + e);
			}
		}
		return response;
	}

	protected JSONObject Firma(String signerClass, String pin, String params) {
		Object responseObject = null;
		JSONObject response = null;
		try {
			response = new JSONObject();
			signPrivileged signer = new signPrivileged(signerClass,pin,params,this);
			responseObject = AccessController.doPrivileged(signer);
			Logger.writeDebug("elcoApplet Firma: JVM memory: " + ((runtime.totalMemory() - runtime.freeMemory()) / MB));
			// Unlike the two-argument variant, every exception here, IOException included, is
			// reported as KO.
			if (responseObject instanceof Exception) {
				throw (Exception) responseObject;
			}else{
				this.Document = (byte[]) responseObject;
				response.put("status", "OK");
				response.put("message", "");
			}
		} catch (Exception e) {
			Logger.writeError("elcoApplet - Firma - Error: " + e.getMessage());
			// il messaggio viene inserito in una stringa JavaScript tra apici
			String msg = escapeJs(String.valueOf(e.getMessage()));
			CallJS(FENIX_LOGGER + ".error('Errore firma - " + msg + "');");
			try {
				response.put("status", "KO");
				response.put("message", e.getMessage());
			} catch (JSONException e1) {
				Logger.writeError("elcoApplet - Firma - Error: " + e.getMessage());
			}
		}
		return response;
	}

	/**
	 * Sign p7m
	 * 
	 * @param pin
	 *            PIN of the smart card
	 */
	public JSONObject FirmaP7m(String pin) {
		return Firma("it.zalderix.applet.firma.signP7M", pin);
	}

	public JSONObject FirmaP7m(String pin, String params) {
		return this.Firma("it.zalderix.applet.firma.signP7M", pin, params);
	}

	/**
	 * Sign pdf
	 * 
	 * @param pin
	 *            PIN of the smart card
	 */
	public void FirmaPdf(String pin) {
		Firma("it.zalderix.applet.firma.signPDF", pin);
	}

	public JSONObject FirmaPdf(String pin, String params) {
		return this.Firma("it.zalderix.applet.firma.signPDF", pin, params);
	}

	/**
	 * Sign xml
	 * 
	 * @param pin
	 *            PIN of the smart card
	 */
	public JSONObject FirmaXml(String pin) {
		// XML signing always uses the three-argument variant, with null params.
		return this.Firma("it.zalderix.applet.firma.signXML", pin, null);
	}

	/**
	 * Return Base64 of document trasformer to framework
	 * 
	 * @return Base64 String of the file
	 */
	public String getBase64_Documento() {
		try {
			// Returns null rather than throwing when no document has been set.
			if (Document == null) {
				throw new Exception("Documento non presente");
			} else {
				return Base64.Encode(Document);
			}
		} catch (Exception e) {
			Logger.writeError("elcoApplet - getBase64_Documento - Error: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Return Base64 of file
	 *
	 * @param fullpath
	 *            path file
	 *
	 * @return Base64 String of the file passed
	 */
	public String getBase64fromFile(String fullpath) {
		FileInputStream fr = null;
		try {
			File f = new File(fullpath);
			fr = new FileInputStream(fullpath);
			byte[] fBuffer = new byte[(int) f.length()];
			fr.read(fBuffer);

			return Base64.Encode(fBuffer);
		} catch (Exception e) {
			Logger.writeError("elcoApplet - getBase64fromFile - " + e.getMessage());
			return null;
		} finally {
			try {
				fr.close();
			} catch (Exception e) {
				Logger.writeError("elcoApplet.getBase64fromFile() - fr.close();" + e.getMessage());
			}
		}

	}

	/**
	 * Return document trasformed into bytearray
	 *
	 * @return bytearray of file
	 */
	public byte[] getByteArray_Documento() {
		if (Document == null) {
			Logger.writeError("elcoApplet - getByteArray_DocumentoFirmato - Error: documento non presente");
			return null;
		} else {
			// The internal array itself is returned, so changes made by the caller change the
			// current document.
			return Document;
		}
	}

	public String GetCanonicalHostname() {
		String output = null;
		try {
			output = AccessController.doPrivileged(new InetGetCanonicalHostName(getInetAddress()));
		} catch (Exception e) {
			Logger.writeError("elcoApplet - GetLocalHostname - " + e.getMessage());
		}
		return output;
	}

	/**
	 * recupera nome stampante default
	 */
	public String getDefaultPrinterName() {
		return AccessController.doPrivileged(new PdfPrinterGetDefaultPrinterName());
	}

	public byte[] getDocument() {
		return Document;
	}

	private InetAddress getInetAddress() throws PrivilegedActionException {
		// The address is cached after the first successful lookup. A failed lookup leaves it null
		// and is retried on the next call.
		if (inet_address == null) {
			inet_address = AccessController.doPrivileged(new InetGetInetAddress(getDocumentBase()));
		}
		return inet_address;
	}

	public JSONObject getInfoPdfFirmato() {
		Logger.writeDebug("elcoApplet - getInfoPdfFirmato - Start");
		JSONObject response = new JSONObject();

		try {
			SignInfo[] infos = new RetrieveSignInfo().getSignInfo(Document);

			// Only the first signature is reported. Keys are the non-static field names of its
			// class, so renaming a field renames the JSON key. With no signatures or any error,
			// the object comes back empty or partly filled.
			Field[] campi = infos[0].getClass().getDeclaredFields();
			for (int i = 0; i < campi.length; i++) {
				if (!Modifier.isStatic(campi[i].getModifiers())) {
					response.put(campi[i].getName(), campi[i].get(infos[0]));
				}
			}
		} catch (Exception e) {
			Logger.writeError("elcoApplet - getInfoPdfFirmato - Error: " + e.getMessage());
		}

		Logger.writeDebug("elcoApplet - getInfoPdfFirmato - Return: " + response);
		return response;

	}

	public String getInfoSmartCard(String numero_serie) {
		return null;
	}

	/**
	 * recupera i messaggi ricevuti
	 * 
	 * @return messages in queue
	 */
	public JSONObject getJSONMsgProp(String[] tipi, String topic, String clientId, String selector) {
		return getAMQ().getJSONMessages(tipi, topic, clientId, selector);
	}

	private boolean GetLoadComponent(String key) {
		Boolean loadComponent = false;
		try {
			// parseBoolean gives false for a missing parameter or anything other than "true" in
			// any case.
			loadComponent = Boolean.parseBoolean(getParameter(key));
			Logger.writeDebug("elcoApplet - GetLoadComponent - Name:" + key + " value: " + loadComponent);
		} catch (Exception e) {
			Logger.writeError("elcoApplet - GetLoadComponent - Impossibile recuperare parametro (" + key + ") :" + e.getMessage());
		}
		return loadComponent;
	}

	/*
	 * @return hostname
	 */
	public String GetLocalHostname() {
		String output = null;
		try {
			output = AccessController.doPrivileged(new InetGetHostName(getInetAddress()));
		} catch (Exception e) {
			Logger.writeError("elcoApplet - GetLocalHostname - " + e.getMessage());
		}
		// The host name is upper-cased, and null stays null.
		return output == null ? null : output.toUpperCase();
	}

	/**
	 * recupera indirizzo ip macchina in esecuzione
	 */
	public String GetLocalIp() {
		String output = null;
		try {
			output = AccessController.doPrivileged(new InetGetHostAddress(getInetAddress()));
			// A loopback address is replaced by the local address of a real connection to the
			// document host, when one can be opened.
			if (output.equals("127.0.0.1")) {
				String localIp = GetLocalIp2();
				if (localIp != null) {
					output = localIp;
				}
			}

		} catch (Exception e) {
			Logger.writeError("elcoApplet - GetLocalIp - " + e.getMessage());
		}
		return output;
	}

	/**
	 * recupera l'ip locale usato per connettersi all'host del documento
	 * 
	 * @return ip locale
	 */
	private String GetLocalIp2() {
		String ip = null;
		try {
			// -1 means the URL has no explicit port; 80 is used then.
			int port = (getDocumentBase().getPort() != -1) ? getDocumentBase().getPort() : 80;
			// Opening the socket makes a real TCP connection. Its local end shows which interface
			// reaches the server.
			Socket socket = new Socket(getDocumentBase().getHost(), port); // connessione al server
			ip = socket.getLocalAddress().getHostAddress(); // ricavo IP dall'oggetto Socket
			socket.close();
		} catch (IOException e) {
			Logger.writeError("elcoApplet - GetLocalIp2 - Error: " + e.getMessage());
		}

		return ip;
	}

	public String getMD5_Documento() {
		Logger.writeDebug("elcoApplet - getMD5_Documento - Start");
		try {

			if (Document == null) {
				throw new Exception("Documento non presente");
			} else {
				return MD5.getMD5(Document);

			}
		} catch (Exception e) {
			Logger.writeError("elcoApplet - getMD5fromFile - " + e.getMessage());
			return null;
		}

	}

	/**
	 * Return MD5 of file
	 *
	 * @param fullpath
	 *            file path
	 * @return MD5 String of the file
	 */
	public String getMD5fromFile(String fullpath) {
		try {
			return MD5.getMD5(new File(fullpath));
		} catch (Exception e) {
			Logger.writeError("elcoApplet - getMD5fromFile - " + e.getMessage());
			return null;
		}
	}

	/**
	 * recupera numero pagine documento corrente
	 */
	public String getNPagine() {
		return getPdfOne().getNPagine();// devo usare il componente PDF
	}

	/**
	 * recupera numero pagine del documento in formato integer.
	 * 
	 * @return numero pagine
	 */
	public int getPageCount() {
		return Integer.parseInt(this.getNPagine());
	}

	public boolean getParameterBoolean(String nome) {
		Boolean result = false;
		try {
			result = Boolean.parseBoolean(getParameter(nome));
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	private String getParameterWithCheck(String key) {
		String param = this.getParameter(key);
		// session_id is masked in the log; other parameters are logged in clear.
		Logger.writeDebug("elcoApplet - GetParametri - Name:" + key + " value: " + ("session_id".equals(key) ? maskSecret(param) : param));
		if (param == null) {
			Logger.writeError("elcoApplet - GetParametri - Impossibile recuperare parametro (" + key + "): Valore null");
		}
		return param;
	}

	@Deprecated
	/**
	 * recupera path del provider
	 * 
	 * @deprecated
	 */
	public String getPkcs11Provider() {
		return PKCS11_PROVIDER;
	}

	/**
	 * 
	 * @return getPrinterList
	 */
	public String getPrinterList() {
		try {
			JSONArray df = new JSONArray();
			JSONObject resObject = new JSONObject();
			for (String printer : AccessController.doPrivileged(new PdfPrinterGetPrinterList())) {
				Logger.writeDebug("elcoApplet getPrinterList: " + printer);
				df.put(printer);
				// With ShowMediaTrays=S each printer is followed by one entry per tray, e.g. "P1",
				// "P1\tT1", "P1\tT2". The result is {"printers":[...]}, or null on error.
				if ("S".equalsIgnoreCase(getParameter("ShowMediaTrays"))) {
					Logger.writeDebug("ShowMediaTrays=S");
					for (String mediaTray : AccessController.doPrivileged(new GetMediaTrays(printer))) {
						df.put(printer + "\t" + mediaTray);
						Logger.writeDebug("elcoApplet GetMediaTrays: " + printer + "\t" + mediaTray);
					}
				}
			}

			resObject.put("printers", df);
			return resObject.toString();
		} catch (Exception e) {
			Logger.writeError("elcoApplet - getPrinterList -Error " + e.getMessage());
			return null;
		}
	}

	/**
	 * recupera path del provider, se non è impostato lo ricerca
	 */
	public String getProviderPath() {
		// provider_path is read on first use. If the parameter is missing, the path stays null and
		// is read again on the next call.
		if (this.PKCS11_PROVIDER == null) {
			initSmartCardProvider();
		}
		return PKCS11_PROVIDER;
	}

	/**
	 * recupera lista dispositivi
	 * 
	 * @return scannerList
	 */
	public String getScannerList(final String dllPath) {
		return getTwain().getScannerList(dllPath).toString();
	}

	/**
	 * recupera numero di pixel sulla propria macchina
	 * 
	 * @return nPixel
	 */
	public String getScreenResolution() {
		return getTwain().getScreenResolution();

	}

	/**
	 * Metodo con nuovo provider che recupera codice fiscale e numero di serie della
	 * smart card inserita
	 * 
	 * @param libPath
	 * @return infoSmartCard
	 */
	public String getSmartCardID(String libPath) {
		try {
			// A null or empty libPath falls back to the provider path.
			if (libPath == null || libPath.equals("")) {
				libPath = this.getProviderPath();
			}
			return AccessController.doPrivileged(new getSmartCardIDPrivileged(libPath));
		} catch (Exception e) {
			Logger.writeError("elcoApplet - getSmartCardID - Error :" + e.getMessage());
			return null;
		}
	}

	/**
	 * recupera info macchina
	 */
	public String getSystemInfo() {
		// The format is "App: <version>#<system info>", and the version part may be null.
		return "App: " + this.getVersion() +"#"+AccessController.doPrivileged(new GetSystemInfo());
	}

	/**
	 * recupera percorso temporaneo locale
	 */
	public String getTmpPath() {
		return System.getProperty("java.io.tmpdir");
	}

	/**
	 * Initialize ElcoTwain library
	 */
	private ElcoTwain getTwain() {

		if (twain == null) {
			twain = new ElcoTwain(this);

		}
		return twain;

	}

	public void imageCapture(String setPartImage, String addImage) {
		imageCapture(setPartImage, addImage, "", "");

	}

	/**
	 * Capture the area of the screen that the user selects and send it to the page in base64.
	 *
	 * @param setPartImage
	 *            page function that receives each part of the image.
	 * @param addImage
	 *            page function called once the image is sent.
	 * @param maxWidth
	 *            maximum width of the image. 0.. image size.
	 * @param maxHeight
	 *            maximum height of the image. 0.. image size.
	 */
	public void imageCapture(String setPartImage, String addImage, String maxWidth, String maxHeight) {
		try {
			AccessController.doPrivileged(new imageCapturePrivileged(setPartImage, addImage, maxWidth, maxHeight, this));
		} catch (Exception e) {
			Logger.writeError("elcoApplet - imageCapture - " + e.getMessage());
		}
	}

	public String getImageCapture(){
		return getImageCapture("","");
	}

	public String getImageCapture(final String maxWidth, final String maxHeight){
		try {
			return AccessController.doPrivileged(new getImageCapturePrivileged(maxWidth, maxHeight));
		} catch (Exception e) {
			Logger.writeError("elcoApplet - getImageCapture - " + e.getMessage());
			return null;
		}
	}

	/**
	 * initialize applet
	 */

	public void init() {
		try {
			// The log level is set before anything else so that init itself is logged at debug
			// level.
			setLogDebug();

			Logger.writeInfo("elcoApplet Version (" + this.getProperty("elcoApplet.versione") + ") - init - Start ");

			apContext = getAppletContext();
			serverUrl = getCodeBase().toString();
			runtime = Runtime.getRuntime();

			Logger.writeInfo("ServerBaseUrl: " + serverUrl);
			this.sessionID = getParameterWithCheck("session_id");
			Logger.writeInfo("Session ID: " + maskSecret(sessionID));

			// Each component loads here only when its parameter is "true". Otherwise the provider
			// and the viewer are created on first use, and smart-card login not at all.
			if (GetLoadComponent("loadSCL")) {
				initLoginSmartCard();
			}
			if (GetLoadComponent("loadFirma")) {
				initSmartCardProvider();
			}
			if (GetLoadComponent("loadStampe")) {
				getPdfOne();
			}

			Logger.writeInfo("elcoApplet - init - Fine");
		} catch (Exception e) {
			Logger.writeError("elcoApplet - init - " + e.getMessage());
		}

	}

	/**
	 * Initialize activeMQ connection
	 */
	private void initActiveMQ() {
		Logger.writeDebug("elcoApplet - initActiveMQ - Start ");
		try {

			brokerUrl = getParameterWithCheck("brokerUrl");
			// If construction fails, aMQ may stay null and getAMQ then returns null.
			aMQ = new ElcoActiveMQ(brokerUrl);
			aMQ.setApplet(this);

			Logger.writeDebug("elcoApplet - initActiveMQ - Fine ");

		} catch (Exception e) {
			Logger.writeError("elcoApplet - initActiveMQ - Error: " + e.getMessage());
		}
	}

	private void initSmartCardProvider() {
		Logger.writeDebug("elcoApplet - initSmartCardProvider - Start ");

		try {
			this.setProviderPath(getParameterWithCheck("provider_path"));
		} catch (Exception e) {
			Logger.writeError("elcoApplet - initSmartCardProvider - Error: " + e);
		}
		Logger.writeDebug("elcoApplet - initSmartCardProvider - Fine ");
	}

	private void initLoginSmartCard() {
		final String SCL_CLASS = getParameterWithCheck("SCLclass");
		Logger.writeDebug("elcoApplet - initLoginSmartCard - Start ");

		try {
			// SCLclass must name a class with a public no-argument constructor that implements
			// CardListenerInterface. It is initialised with this applet before its thread starts.
			// Any failure is logged and the applet keeps running.
			CardListenerInterface cardListener = (CardListenerInterface) Class.forName(SCL_CLASS).newInstance();
			cardListener.init(this);
			new Thread(cardListener).start();

		} catch (Exception e) {
			Logger.writeError("elcoApplet - initLoginSmartCard - Error: " + e.getMessage());
			e.printStackTrace();
		}

		Logger.writeDebug("elcoApplet - initLoginSmartCard - Fine ");

	}

	/**
	 * inizializza PdfOne
	 */
	private ElcoPdfOne getPdfOne() {
		if (pdfone == null) {
			// Both licence keys come from elcoApplet.properties. The viewer is created once and
			// reused.
			pdfone = new ElcoPdfOne(getProperty("pdfOne.license.1"), getProperty("pdfOne.license.2"), this);
			pdfone.setLayout();
		}

		return pdfone;
	}

	/**
	 * invia messaggio -> topic and message require
	 * 
	 * @param topic
	 *            destinazione
	 * @param message
	 *            messaggio
	 * @param timeToLive
	 *            tempo di vita del messagio nel Broker (in ms), se 0 il messaggio
	 *            vive all'infinito fino a che non viene consumato
	 * @param priority
	 *            priorità messaggio, valori consentiti : 0-1-2-3-4-5-6-7-8-9
	 * @param properties
	 *            ["correlationId","Content-Type","Content-Encoding","TIPO#valore#classe",...]
	 */
	public void InviaMessaggio(String topic, String message, long timeToLive, int priority, String[] properties) {
		Logger.writeInfo("elcoApplet -  InviaMessaggio - Start");
		getAMQ().send(topic, message, timeToLive, priority, properties);
		Logger.writeInfo("elcoApplet - InviaMessaggio - End");
	}

	/**
	 * pagina avanti
	 */
	public void PageDown() {
		getPdfOne().PageDown();
	}

	/**
	 * pagina indietro
	 */
	public void PageUp() {
		getPdfOne().PageUp();
	}

	/**
	 * prima pagina del documento
	 */
	public void PrimaPagina() {
		getPdfOne().PrimaPagina();
	}

	/**
	 * print an PDF file using PDFone library
	 *
	 * @param printername
	 *            printer
	 * @param params
	 *            print parameters (JSON)
	 * @return true if success otherwise false
	 */
	public boolean print(String printername, String params) {
		return getPdfOne().print(printername, params);

	}

	/**
	 * recupera testo del documento PDF corrente
	 */
	public String getDocumentPlainText() {
		return getPdfOne().getPlainText();
	}

	/**
	 * print with the print dialog
	 * 
	 * @param params
	 *            print parameters (JSON)
	 * @param nativo
	 *            booleano.<br>
	 *            <b>true</b> print dialog of the system<br>
	 *            <b>false</b> print dialog of PDFOne<br>
	 */
	public void printOn(final String params, final boolean nativo) {
		getPdfOne().printOn(params, nativo);
	}

	/**
	 * send error message
	 * 
	 * @param msg
	 *            error message
	 * @param priority
	 *            error priority ( 0=nessuno,9=alto ) PriorityLevel on
	 *            www.amqp.org
	 */
	public void reportError(String msg, int priority) {
		String[] properties = new String[2];
		// Properties follow the TIPO#valore#classe form, and only the first slot is filled. Errors
		// go to the fenixError topic with timeToLive 0, so they never expire.
		properties[0] = "HOST#" + this.GetLocalHostname() + "#STRING";
		InviaMessaggio(errorTopic, msg, 0, priority, properties);
	}

	public void runThread(String metodo, Object params[]) {
		Logger.writeDebug("runThread(" + metodo + ",[...])");
		RunThread rt = new RunThread(this, metodo, params);
		runThreadAdd(metodo, rt);
		rt.start();

	}

	private void runThreadAdd(String metodo, RunThread rt) {
		RunThread rtold = runThreads.get(metodo);
		if (rtold != null) {
			// interrupt only asks the previous call for the same method to stop. It may keep
			// running alongside the new one.
			rtold.interrupt();
		}
		runThreads.put(metodo, rt);
	}

	/**
	 * ruota al contrario di 90°
	 */
	public void RuotaAntiOrario() {
		getPdfOne().Ruota(-90);
	}

	/**
	 * ruota al contrario
	 * 
	 * @param degree
	 *            gradi di rotazione
	 */
	public void RuotaAntiOrario(int degree) {
		// Anticlockwise is the negative angle, e.g. 90 becomes -90.
		getPdfOne().Ruota(-degree);
	}

	/**
	 * ruota la vista di 90°
	 */
	public void RuotaOrario() {
		getPdfOne().Ruota(90);
	}

	/**
	 * Ruota la vista
	 * 
	 * @param degree
	 *            gradi di rotazione
	 */
	public void RuotaOrario(int degree) {
		getPdfOne().Ruota(degree);
	}

	/**
	 * @param name
	 *            nome dello scanner
	 * @param dllPath
	 *            libreria JTwain
	 * @param params
	 *            parametri di scansione (JSON)
	 * @param url
	 *            URL dove inviare il file
	 * @param filename
	 *            nome del file da inviare
	 * @param IDEN
	 *            identificativo anagrafico
	 * @return esito della scansione
	 */
	public String scan(String name, String dllPath, String params, String url, String filename, String IDEN) {
		return getTwain().scan(name, dllPath, params, url, filename, IDEN);
	}

	/**
	 * 
	 * @param name
	 *            nome dello scanner
	 * @param dllPath
	 *            libreria JTwain
	 * @param url
	 *            URL dove inviare il file
	 * @param params
	 *            campi della post (JSON)
	 * @param request
	 *            parametri di scansione (JSON)
	 * @return esito della scansione
	 */
	public String scanGeneric(String name, String dllPath, String url, String params, String request) {
		return getTwain().scanGeneric(name, dllPath, url, params, request);
	}

	public String scanAndReturn(String name, String dllPath, String params) {
		Logger.writeInfo("elcoApplet scanAndReturn Inizio");
		try {
			return getTwain().scanGet(name, dllPath, params);
		} catch (PrivilegedActionException e) {
			Logger.writeError("elcoApplet scanAndReturn" + e.getMessage());

		}
		// A failed scan returns an empty string, not null.
		return "";
	}

	/**
	 * Imposta il documento corrente
	 * 
	 * @param bytearray
	 *            contenuto del documento
	 */
	public void setDocument(byte bytearray[]) {
		this.Document = bytearray;
	}

	public void setLogDebug() {
		Logger.setLogGravityDebug();
	}

	public void setLogError() {
		Logger.setLogGravityError();
	}

	public void setLogInfo() {
		Logger.setLogGravityInfo();
	}

	public void setMQPdf(byte[] buf) {
		getPdfOne().setMQPdf(buf);
	}

	public void setNCopie(int nCopie) {
		Logger.writeInfo("elcoApplet setNCopie start Parametro : " + nCopie);
		getPdfOne().nCopie = nCopie;
		Logger.writeInfo("elcoApplet setNCopie Fine");
	}

	public void setPagina(int page) {
		getPdfOne().setPagina(page);
	}

	/**
	 * Set provider path
	 * 
	 * @param path
	 *            provider path
	 */
	private void setProviderPath(String path) {
		PKCS11_PROVIDER = path;
	}

	/**
	 * Set src pdf file from base64 and encode
	 * 
	 * @param dataURL
	 */
	public void setSrcFromDataUrl(String dataURL) {
		getPdfOne().setSrcFromDataUrl(dataURL);

	}

	/**
	 * Set src pdf file from fullpath and encode
	 * 
	 * @param fullpath
	 */
	public void setSrcFromFile(String fullpath) {
		getPdfOne().setSrcFromFile(fullpath);
	}

	/**
	 * Set src pdf file from url and encode
	 * 
	 * @param url
	 * @return pageinfo
	 */
	public String setSrcFromUrl(String url) {
		return getPdfOne().setSrcFromUrl(url);
	}

	public void SetTimeoutDownloadPdf(int timeout) {
		this.TimeoutDownloadPdf = timeout;

	}

	public void setZoom() {
		getPdfOne().setZoom(100d);
	}

	public void setZoom(final Double zoom) {
		getPdfOne().setZoom(zoom);
	}

	public void start() {
		Logger.writeDebug("started");
	}

	public void stop() {
		Logger.writeDebug("stopped");
	}

	/**
	 * test start and init elcoPdf
	 */
	public void testInitStampe() {
		getPdfOne();
	}

	/**
	 * ultima pagina del documento
	 */
	public void UltimaPagina() {
		getPdfOne().UltimaPagina();
	}

	/**
	 * Zoom con step di 10 passi%
	 */
	public void ZoomIn() {
		getPdfOne().ZoomIn(10d);
	}

	/**
	 * ZOOM
	 * 
	 * @param step
	 *            valore delzoom
	 */
	public void ZoomIn(final Double step) {
		getPdfOne().ZoomIn(step);
	}

	/**
	 * Zoom -10 %
	 */
	public void ZoomOut() {
		getPdfOne().ZoomOut(10d);
	}

	/**
	 * Zoom out
	 * 
	 * @param step
	 *            valore zoom
	 */
	public void ZoomOut(final Double step) {
		getPdfOne().ZoomOut(step);
	}

	/**
	 * recupera info di un CERT
	 * 
	 * @param PIN
	 * @return certInfo
	 */
	public String getSmartCardCertificatesInfo(String PIN) {
		JSONObject r = new JSONObject();
		try {
			Object response = null;
			CertInfoPrivileged certInfo = new CertInfoPrivileged("it.zalderix.applet.firma.signP7M", PIN,
					null, this);
			response = AccessController.doPrivileged(certInfo);
			if (response instanceof JSONObject) {
				r.put("status",	"OK");
				r.put("message", response);
			}else{
				// The privileged action returns the certificate info as a JSONObject or the
				// exception as a value. The exception is rethrown so that its message becomes the
				// KO message.
				if (response instanceof ElcoSignException)
					throw (ElcoSignException) response;
				else
					throw (Exception) response;
			}
		} catch (Exception e) {
			r.put("status",	"KO");
			r.put("message", e.getMessage());
		}
		return r.toString();				
	}

	public String getImageBase64FromPDF(int pagina, int x, int y, int width,	String destFormat){		
		JSONObject jsonResponse=new JSONObject();
		JSONArray response = new JSONArray();
		response.put(getPdfOne().getPDFPageToImageBase64(pagina,x,y,width,destFormat));
		jsonResponse.put("status", "OK");
		jsonResponse.put("message", response);
		return jsonResponse.toString();
	}

	public String getAllImageBase64FromPDF(int x, int y, int width,	String destFormat){		
		JSONObject jsonResponse=new JSONObject();
		JSONArray response = new JSONArray();
		// Pages are numbered from 1, so the loop runs from 1 to n inclusive, one Base64 entry per
		// page in order.
		int pagine=Integer.valueOf(getPdfOne().getNPagine());
		for(int i = 1;i<=pagine;i++){
			response.put(getPdfOne().getPDFPageToImageBase64(i,x,y,width,destFormat));			
		}
		jsonResponse.put("status", "OK");
		jsonResponse.put("message", response);
		return jsonResponse.toString();
	}

	public String getInfoSettingPagePrinter(){
		return getPdfOne().getInfoSettingPagePrinter();		
	}

	/**
	 * richiede un file utilizzando la url indicata tramite il parametro downloadUrl e lo salva in locale
	 * aprendolo opzionalmente con l'editor predefinito di sistema
	 * tramite un timer monitora le modifiche fatte al file locale e utilizza la url indicata tramite
	 * il parametro uploadUrl per caricare il file modificato fino alla sua chiusura
	 *
	 * @param downloadUrl
	 * @param localDir
	 * @param filename
	 * @param overwrite
	 * @param uploadUrl
	 * @param intervalloMillisecondi
	 * @param openInEditor 
	 * @return 
	 * @throws Exception
	 */
	public synchronized boolean downloadAndMonitorFile(String downloadUrl, String localDir, String filename, boolean overwrite, String uploadUrl, int intervalloMillisecondi, boolean openInEditor) throws Exception {
		// Placeholders such as ${TEMP} are resolved from system properties, then from the
		// environment. Example: with TEMP=C:\Tmp, "${TEMP}/a.doc" becomes "C:\Tmp/a.doc".
		localDir = Utils.replaceEnvWithDef(localDir+"/"+filename, "${TEMP}/"+filename);
		Logger.writeDebug(String.format("downloadAndMonitorFile downloadUrl: %s | localPath: %s | filename: %s | overwrite: %s", 
				downloadUrl, localDir, filename, ""+overwrite));
		byte[] file = AccessController.doPrivileged(new GetArrayBytesFromUrl(downloadUrl));
		Logger.writeDebug(String.format("File scaricato: %s bytes", ""+file.length));
		// When the save fails, false is returned and nothing is monitored or opened.
		final boolean saved = AccessController.doPrivileged(new FileSave(localDir, file, overwrite));
		if (saved){
			// put would replace the old timer without cancelling it, so the previous monitor is
			// stopped first. Monitors are keyed by file name only, so the same name in another
			// directory replaces it.
			stopMonitoringFile(filename);// prima interrompe un eventuale monitoraggio dello stesso file
			file_monitors.put(filename, FileMonitorAndUpload.getTimer(localDir, intervalloMillisecondi, uploadUrl));
			if (openInEditor){
				Logger.writeInfo("downloadAndMonitorFile: apro editor predefinito");
				// The editor opens only after the timer is registered, so edits from the start are
				// watched.
				AccessController.doPrivileged(new FileOpenWithDefaultEditor(localDir));
			}
		}
		return saved;
	}
	

	public synchronized String downloadAndMonitorAndLockFile(String downloadUrl, String localDir, String filename,
			boolean overwrite, String uploadUrl, int intervalloMillisecondi, boolean openInEditor, String lockUrl) throws Exception {

		localDir = Utils.replaceEnvWithDef(localDir + "/" + filename, "${TEMP}/" + filename);
		Logger.writeDebug(String.format("downloadAndMonitorFile downloadUrl: %s | localPath: %s | filename: %s | overwrite: %s",
				downloadUrl, localDir, filename, "" + overwrite));
		// The file is downloaded before the lock is requested, so a LOCKED result still costs a
		// full download.
		byte[] file = AccessController.doPrivileged(new GetArrayBytesFromUrl(downloadUrl));
		Logger.writeDebug(String.format("File scaricato: %s bytes", "" + file.length));
		// Returns OPENED when the lock is granted and the file saved, FAILED_TO_OPEN when the save
		// is refused, and LOCKED when the lock is not granted. The lock URL is also handed to the
		// timer.
		final Boolean lockObtained = AccessController.doPrivileged(new FileLock(lockUrl, true, filename));
		if (lockObtained) {			
			final boolean saved = AccessController.doPrivileged(new FileSave(localDir, file,overwrite));
			if (saved) {
				stopMonitoringFile(filename);// prima interrompe un eventuale monitoraggio dello stesso file
				file_monitors.put(filename, FileMonitorAndUpload.getTimer(localDir, intervalloMillisecondi, uploadUrl, lockUrl));
				if (openInEditor) {
					Logger.writeInfo("downloadAndMonitorFile: apro editor predefinito");
					AccessController.doPrivileged(new FileOpenWithDefaultEditor(localDir));
				}
				return "OPENED";
			} else
				return "FAILED_TO_OPEN";
		}
		return "LOCKED";
	}
	
	/**
	 * interrompe il monitoraggio del file indicato nel parametro attraverso il relativo timer
	 *
	 * @param filename
	 */
	public synchronized void stopMonitoringFile(String filename){
		Logger.writeInfo("stopMonitoringFile: "+filename);
		// Removing first keeps cancelled timers out of the map. An unknown name changes nothing
		// apart from the log line.
		Timer oldTimer = file_monitors.remove(filename);
		if (oldTimer != null) {
			oldTimer.cancel();
			Logger.writeInfo(String.format("stopMonitoringFile: %s rimosso dal monitor", filename));
		}else{
			Logger.writeInfo(String.format("stopMonitoringFile: %s rimosso dal monitor", filename));
		}			
	}

	/**
	 * controlla i file che sono monitorati con upload dalla chiamata precedente
	 * e ferma i timer di quelli non piu' aperti con i relativi applicativi
	 *
	 */
	public synchronized boolean checkFileMonitorati(){
		String key; boolean chiusuraForzata=false;
		if (file_monitors.size() > 0) {
		Logger.writeInfo("Esistono ancora dei file monitorati");
			// si itera su una copia perche' stopMonitoringFile rimuove elementi dalla mappa
			for (Iterator<String> i = new ArrayList<String>(file_monitors.keySet()).iterator(); i.hasNext();) {
				key = i.next();
				Timer oldTimer = file_monitors.get(key);
				String pathCompleto;
				// Timers that are not FileMonitorTimer have no path to check. They are left
				// running and do not count as open.
				if (oldTimer instanceof FileMonitorTimer) {
					pathCompleto = ((FileMonitorTimer) oldTimer).getPathCompleto();
					Logger.writeInfo(String.format("File nel monitor: %s",pathCompleto));
					// se non c'ë il file sul percorso oppure non c'ë nessun altro handle da parte di qualche editor interrompo il monitoraggio del file_monitors
					if (!AccessController.doPrivileged(new FileIsOpen(pathCompleto, FileIsOpenStatus.OPENED))) {
						Logger.writeInfo("Interrompo il monitoring sul file chiuso");
						stopMonitoringFile(key);
					}else{
						Logger.writeInfo(String.format("Il file %s risulta ancora aperto su word e monitorato",pathCompleto));
						// Any file still open makes the method return true.
						chiusuraForzata = true;
					}
				}else{
					Logger.writeError("checkFileMonitorati, timer non FileMonitorTimer");
				}
			}
		}
		
		 		
		return chiusuraForzata; // vero se restano file ancora aperti e monitorati
	}

	
	/**
	 * @return la version con cui e' stato compilato il componente
	 */
	public String getVersion() {
		// Specification-Version from the jar manifest, or null when the package declares none.
		return this.getClass().getPackage().getSpecificationVersion();
	}

	/**
	 * Il metodo si connette al servizio di javaws per disinstallare il jnlp indicato come parametro.
	 *
	 * @param nomeJnlp
	 * @return Il ritorno del metodo corrisponde con l'esito del comando di disinstallazione
	 */
	public boolean uninstall(String nomeJnlp) {
		String nomeJnlpDaDisinstallare = serverUrl+nomeJnlp;
		Logger.writeInfo("uninstall: jnlp da disinstallare: "+nomeJnlpDaDisinstallare);
		String comando = "javaws";
		String argomento = "-uninstall";
		//Il ritorno del metodo uninstall sara lo stesso di quello del processo
		boolean uninstallTerminatoCorrettamente = false;
		if("".equalsIgnoreCase(nomeJnlp)){
			Logger.writeInfo("uninstall: jnlp non specificato");
		}else{
			List<String> argomenti = new ArrayList<String>();
			argomenti.add(comando);
			argomenti.add(argomento);
			argomenti.add(nomeJnlpDaDisinstallare);
			
			Processes processes = new Processes(argomenti);
			uninstallTerminatoCorrettamente = AccessController.doPrivileged(processes);
			
			if(uninstallTerminatoCorrettamente){
				Logger.writeInfo("uninstall: jnlp disinstallato: "+nomeJnlpDaDisinstallare);
			}else{
				Logger.writeInfo("uninstall: errore nella disinstallazione: "+nomeJnlpDaDisinstallare);
			}
		}
		
		return uninstallTerminatoCorrettamente;
	}

	public String chooseAndOpenFile(String title, boolean onlyFolder, String[] FileFilters, String rootPath){
		
		// The chosen file is kept for moveOpenFile. Each call overwrites it, with null when
		// nothing is selected.
		this.file_locale = AccessController.doPrivileged(new FileChooser(title, onlyFolder, FileFilters, rootPath));
		if(this.file_locale != null){
			String path = this.file_locale.getAbsolutePath();
			// In folder mode nothing is loaded into the PDF viewer.
			if(!onlyFolder){
				this.setSrcFromFile(path);
			}
			return path;
		}
		Logger.writeInfo("chooseAndOpenFile: file non selezionato");
		return "";
	}
	
	
	public boolean moveOpenFile(String path, String newFile){
		return AccessController.doPrivileged(new FileMove(this.file_locale,path,newFile));
	}

	private class RunThread extends Thread {
		private final elcoApplet applet;
		private final String metodo;
		private final Object[] parametri;
		private final Class<?>[] classi_parametri;

		protected RunThread(elcoApplet applet, String metodo, Object... parametri) {
			this.applet = applet;
			this.metodo = metodo;
			this.parametri = parametri;
			classi_parametri = new Class<?>[this.parametri.length];
			for (int i = 0; i < this.parametri.length; i++)
				classi_parametri[i] = this.parametri[i].getClass();
		}

		public void run() {
			try {

				// getMethod only finds public methods whose declared parameter types equal the
				// runtime classes of the arguments. A method taking int or a supertype is not
				// found, and the error is only logged.
				Method callback_method = applet.getClass().getMethod(metodo, classi_parametri);

				callback_method.invoke(applet, parametri);

			} catch (Exception ex) {

				Logger.writeError("RunThread.run() - " + ex.getMessage());
			}
		}
	}
}
