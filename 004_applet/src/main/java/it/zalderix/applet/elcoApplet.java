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

	private static Properties p;
	private static final long serialVersionUID = 1L;
	public ElcoActiveMQ aMQ = null;
	private AppletContext apContext;
	private byte[] Document;
	private String errorTopic = "fenixError";
	public String FENIX_LOGGER = "NS_FENIX_TOP.APPLET_LOGGER";
	private InetAddress inet_address = null;
	private ElcoPdfOne pdfone;
	private ElcoTwain twain;
	private String PKCS11_PROVIDER = null;
	private String serverUrl = null;
	private final String SOUND_FOLDER = "sound/";
	public int TimeoutDownloadPdf = 0;
	private Runtime runtime;
	private final int MB = 1024 * 1024;
	private HashMap<String, RunThread> runThreads = new HashMap<String, elcoApplet.RunThread>();
	private final HashMap<String, Timer> file_monitors = new HashMap<>();
	private File file_locale;
	static {
		try {
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (Exception e) {
		}
	}

	public static String getProperty(final String key) {
		if (p == null) {
			if ((p == null)) {
				p = new Properties();
				final Class cl = elcoApplet.class;
				try {
					p.load(cl.getResourceAsStream(cl.getSimpleName() + ".properties"));
				} catch (final IOException e) {
					Logger.writeError("getParametro - " + e.getMessage());
				}
			}
		}
		return p.getProperty(key);
	}

	private ElcoActiveMQ getAMQ() {
		if (aMQ == null)
			initActiveMQ();
		else
			Logger.writeError("getAMQ - non attivo");
		return aMQ;
	}

	public void AMQReceive(String Host, String queue, String JMSSelector){
		Logger.writeInfo("elcoApplet -  AMQReceive - init Start ");
		try {
			getAMQ().receive(Host, queue, JMSSelector);
		} catch (Exception e) {
			// il messaggio viene inserito in una stringa JavaScript tra apici
			String msg = String.valueOf(e.getMessage()).replace("\\", "\\\\").replace("'", "\\'");
			CallJS("NOTIFICA.warning({message:'Ricezione notifiche non attiva!',title: 'ATTENZIONE!',timeout:0});" + FENIX_LOGGER + ".warn('Ricezione notifiche non attiva - " + msg +"');");			
		}
		Logger.writeInfo("elcoApplet - AMQReceive - init Fine ");
	}

	public void CallJS(final String Parametro) {
		try {
			Logger.writeDebug("elcoApplet - CallJS - param:" + Parametro);
			apContext.showDocument(new URL("javascript:" + Parametro));
		} catch (final Exception ex) {
			Logger.writeError("elcoApplet - CallJS - Error:" + ex.getMessage());
		}
	}

	public void clearDirectory(String path) {
		try {
			final CleanCacheDirectory ccd = new CleanCacheDirectory(path);
			AccessController.doPrivileged(ccd);
		} catch (Exception e) {
			Logger.writeError("elcoApplet - clearDirectory - " + e.getMessage());
		}
	}

	public String postCall(String path, String postData, String baUserPass) {

		try {
			HttpPostStringEntity HttpPost = new HttpPostStringEntity(path,
					postData, baUserPass);
			return AccessController.doPrivileged(HttpPost);
		} catch (Exception e) {
			Logger.writeError("elcoApplet - postCall - " + e.getMessage());
			e.printStackTrace();
			return "KO";
		}
	}

	public void destroy() {
		if (pdfone != null) {
			pdfone.destroy();
			pdfone = null;
		}
		final String SID = getParameterWithCheck("session_id");
		if ("S".equalsIgnoreCase(this.getParameter("logoutOnDestroy")) && SID != null && !SID.equals("")) {
			Logger.writeInfo("logoutOnDestroy - session_id: " + SID);
			try {
				final LogoutUrl lu = new LogoutUrl(serverUrl + "../Logout?SID=" + SID);
				AccessController.doPrivileged(lu);
				Logger.writeInfo("elcoApplet - destroy - Effettuato logout con SID: "+SID);
			} catch (Exception e) {
				Logger.writeError("destroy - LogoutUrl - " + e.getMessage());
			}
		}
		Logger.writeDebug("destroyed");
		if (aMQ != null) {
			aMQ.destroy();
		}
	}

	public int executeProgram(String Prog, String parms) {
		int res = -1;
		try {
			final Process process = runtime.exec("rundll32 url.dll,FileProtocolHandler " + Prog + parms);
			res = process.exitValue();
		} catch (Exception e) {
			Logger.writeError("elcoApplet - executeProgram - exitCode(" + res + ") - " + e.getMessage());
		}
		return res;
	}

	public void executeSound(String audioFile) {
		if (audioFile != null && !audioFile.equals("")) {
			try {
				AudioClip audioClip = getAudioClip(getDocumentBase(), SOUND_FOLDER + audioFile);
				audioClip.play();
				Logger.writeDebug("elcoApplet - executeSound - executed");
			} catch (Exception e) {
				Logger.writeError("elcoApplet - executeSound - " + e.getMessage());
			}
		}
	}
	
	public JSONObject salvaSuFile(String xml){
		JSONObject response = null; Object responseObject = null;
		try {
			response = new JSONObject();
			SaveDialogPrivileged SDP = new SaveDialogPrivileged(xml,this);
			String path = AccessController.doPrivileged(SDP);
			Logger.writeDebug("elcoApplet - salvaSuFile - path: "+path);
			if(path!=null && !path.equals("")){
				Boolean esito = AccessController.doPrivileged(new FileSave(path, this.getDocument(),true));
				if(esito){
					response.put("status", "OK");
					response.put("message", path);			
				}else{
					response.put("status", "KO");
					response.put("message", "Impossibile salvare il file");	
				}
			}else{
				response.put("status", "FF");
				response.put("message", "Annullato dall'utente");
			}
		} catch (Exception e) {
			Logger.writeError("elcoApplet - salvaSuFile - " + e.getMessage());
			response.put("status", "KO");
			response.put("message", e.getMessage());
		}
		Logger.writeDebug("elcoApplet - salvaSuFile - response: "+response.toString());
		return response;
	}
	
	protected JSONObject Firma(String signerClass, String parametri, String baUserPass) {
		Object responseObject = null;
		JSONObject response = null;
		try {
			response = new JSONObject();
			signPrivileged signer = new signPrivileged(signerClass,parametri,baUserPass,this);
			responseObject = AccessController.doPrivileged(signer);
			Logger.writeDebug("elcoApplet Firma: JVM memory: " + ((runtime.totalMemory() - runtime.freeMemory()) / MB));
			if (responseObject instanceof Exception) {
				throw (Exception) responseObject;
			}else{
				this.Document = (byte[]) (byte[]) responseObject;
				response.put("status", "OK");
				response.put("message", "");
			}
		} catch (Exception e) {
			Logger.writeError("elcoApplet - Firma - Error: " + e.getMessage());
			// il messaggio viene inserito in una stringa JavaScript tra apici
			String msg = String.valueOf(e.getMessage()).replace("\\", "\\\\").replace("'", "\\'");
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

	public JSONObject FirmaP7m(String parametri, String baUserPass) {
		return this.Firma("it.zalderix.applet.firma.signP7M", parametri, baUserPass);
	}
	public JSONObject FirmaPdf(String parametri, String baUserPass) {
		return this.Firma("it.zalderix.applet.firma.signPDF", parametri, baUserPass);
	}
	public JSONObject FirmaXml(String parametri) {
		return this.Firma("it.zalderix.applet.firma.signXML", parametri, null);
	}

	public String getBase64_Documento() {
		try {
			if (this.Document == null) {
				throw new Exception("Documento non presente");
			}
			return Base64.Encode(this.Document);
		} catch (Exception ex) {
			Logger.writeError("elcoApplet - getBase64_Documento - Error: "
					+ ex.getMessage());
			return null;
		}
	}

	public String getBase64fromFile(String path) {
		FileInputStream fr = null;
		try {
			final File inputFile = new File(path);
			int size = (int) inputFile.length();
			fr = new FileInputStream(path);
			final byte[] readfileData = new byte[size];
			fr.read(readfileData);
			final String RC = Base64.Encode(readfileData);
			return RC;
		} catch (Exception e) {
			Logger.writeError("elcoApplet - getBase64fromFile - " + e.getMessage());
			return null;
		}finally{
			try {
				fr.close();
			} catch (Exception e) {
				Logger.writeError("elcoApplet.getBase64fromFile() - fr.close();" + e.getMessage());
			}
		}
		
	}

	public byte[] getByteArray_Documento() {
		if (this.Document == null) {
			Logger.writeError("elcoApplet - getByteArray_DocumentoFirmato - Error: documento non presente");
			return null;
		}
		return this.Document;
	}

	public String GetCanonicalHostname() {
		String out = null;
		try {
			InetGetCanonicalHostName CIEAL = new InetGetCanonicalHostName(this.getInetAddress());
			out = AccessController.doPrivileged(CIEAL);
		} catch (Exception e) {
			Logger.writeError("elcoApplet - GetLocalHostname - " + e.getMessage());
		}
		return out;
	}

	public String getDefaultPrinterName() {
		PdfPrinterGetDefaultPrinterName ppgdpn = new PdfPrinterGetDefaultPrinterName();
		return AccessController.doPrivileged(ppgdpn);
	}

	public byte[] getDocument() {
		return Document;
	}

	private InetAddress getInetAddress() throws PrivilegedActionException {
		if (inet_address == null) {
			InetGetInetAddress IGIA = new InetGetInetAddress(this.getDocumentBase());
			inet_address = AccessController.doPrivileged(IGIA);
		}
		return inet_address;
	}

	public JSONObject getInfoPdfFirmato() {
		Logger.writeDebug("elcoApplet - getInfoPdfFirmato - Start");
		JSONObject info = new JSONObject();
		try {
			RetrieveSignInfo ri = new RetrieveSignInfo();
			SignInfo[] si = ri.getSignInfo(this.Document);
			Field[] declaredFields = si[0].getClass().getDeclaredFields();
			for (int i = 0; i < declaredFields.length; i++) {
				if (!Modifier.isStatic(declaredFields[i].getModifiers())){
					info.put(declaredFields[i].getName(), declaredFields[i].get(si[0]));
				}
			}
		} catch (Exception e) {
			Logger.writeError("elcoApplet - getInfoPdfFirmato - Error: "+ e.getMessage());
		}
		Logger.writeDebug("elcoApplet - getInfoPdfFirmato - Return: "+ info);
		return info;
	}

	public String getInfoSmartCard(String parms) {
		return null;
	}

	
	public JSONObject getJSONMsgProp(final String[] par,final String host,final String queue,final String jsonFilter) {
		return aMQ.getJSONMessages(par, host, queue, jsonFilter);
	}
	
	private boolean GetLoadComponent(String param) {
		Boolean value = false;
		try {
			value = Boolean.parseBoolean(getParameter(param));
			Logger.writeDebug("elcoApplet - GetLoadComponent - Name:" + param + " value: " + value);
		} catch (Exception e) {
			Logger.writeError("elcoApplet - GetLoadComponent - Impossibile recuperare parametro (" + param + ") :" + e.getMessage());
		}
		return value;
	}

	public String GetLocalHostname() {
		String out = null;
		try {
			final InetGetHostName CIEAL = new InetGetHostName(this.getInetAddress());
			out = AccessController.doPrivileged(CIEAL);
		} catch (Exception e) {
			Logger.writeError("elcoApplet - GetLocalHostname - " + e.getMessage());
		}
		return out.toUpperCase();
	}

	public String GetLocalIp() {
		String localIP = null;
		try {
			final InetGetHostAddress CIDI  = new InetGetHostAddress(this.getInetAddress());
			localIP = AccessController.doPrivileged(CIDI);
			if (localIP.equals("127.0.0.1"))
				localIP = this.GetLocalIp2();
		} catch (Exception e) {
			Logger.writeError("elcoApplet - GetLocalIp - " + e.getMessage());
		}
		return localIP;
	}

	private String GetLocalIp2() {  
		String IP = null;
		int port = (this.getDocumentBase().getPort() != -1) ? this.getDocumentBase().getPort(): 80;
		try {
			Socket connessione = new Socket(this.getDocumentBase().getHost(), port); // connessione al server
			IP = connessione.getLocalAddress().getHostAddress(); // ricavo IP dall'oggetto Socket
		} catch (IOException e) {
			Logger.writeError("elcoApplet - GetLocalIp2 - Error: " + e.getMessage());
		}
		return IP;
	}

	public String getMD5_Documento() {
		Logger.writeDebug("elcoApplet - getMD5_Documento - Start");
		try {
			if (this.Document == null) {
				throw new Exception("Documento non presente");
			}
			return MD5.getMD5(this.Document);
		} catch (Exception e) {
			Logger.writeError("elcoApplet - getMD5fromFile - " + e.getMessage());
			return null;
		}
	}

	public String getMD5fromFile(String path) {
		try {
			final File inputFile = new File(path);
			return MD5.getMD5(inputFile);
		} catch (Exception e) {
			Logger.writeError("elcoApplet - getMD5fromFile - " + e.getMessage());
			return null;
		}
	}

	public String getNPagine() {
		return getPdfOne().getNPagine();// devo usare il componente PDF
	}

	public int getPageCount() {
		return Integer.parseInt(this.getNPagine());
	}

	public boolean getParameterBoolean(String param) {
		Boolean value;
		try {
			value = Boolean.parseBoolean(getParameter(param));
		} catch (Exception e) {
			value = false;
		}
		return value;
	}

	private String getParameterWithCheck(String param) {
		String value = getParameter(param);
		Logger.writeDebug("elcoApplet - GetParametri - Name:" + param + " value: " + value);
		if (value == null) Logger.writeError("elcoApplet - GetParametri - Impossibile recuperare parametro (" + param + "): Valore null");
		return value;
	}

	@Deprecated
	public String getPkcs11Provider() {
		return PKCS11_PROVIDER;
	}

	public String getPrinterList() {
		try {
			JSONArray Stampanti = new JSONArray();
			JSONObject jsonResponse=new JSONObject();
			PdfPrinterGetPrinterList ppgpl = new PdfPrinterGetPrinterList();
			List<String> printlist = AccessController.doPrivileged(ppgpl);
			for (String Stampante : printlist) {
				Logger.writeDebug("elcoApplet getPrinterList: "+ Stampante);
				Stampanti.put(Stampante);
                if("S".equalsIgnoreCase(this.getParameter("ShowMediaTrays"))){
                	Logger.writeDebug("ShowMediaTrays=S" );   
                	List <String>  mediaTrays= AccessController.doPrivileged(new GetMediaTrays(Stampante));
                	for (String tray : mediaTrays) {
                		String trayname=Stampante +"\t"+tray;
                		Stampanti.put(trayname);
                		Logger.writeDebug("elcoApplet GetMediaTrays: "+ Stampante +"\t"+tray);   
                	}		
                }
                
			}
			jsonResponse.put("printers",Stampanti);	
			return jsonResponse.toString();
		} catch (Exception e) {
			Logger.writeError("elcoApplet - getPrinterList -Error " + e.getMessage());
			return null;
		}
	}

	public String getProviderPath() {
		if (PKCS11_PROVIDER == null)
			initSmartCardProvider();
		return PKCS11_PROVIDER;
	}

	public String getScannerList(String driver) {
		return getTwain().getScannerList(driver).toString();
	}

	public String getScreenResolution() {
		return getTwain().getScreenResolution();
	}

	public String getSmartCardID(String provider) {
		try {
			if (provider==null || provider.equals(""))
				provider=this.getProviderPath();
			getSmartCardIDPrivileged  SCET = new getSmartCardIDPrivileged (provider);  
			return AccessController.doPrivileged(SCET);
		} catch (Exception e) {
			Logger.writeError("elcoApplet - getSmartCardID - Error :" + e.getMessage());
		}
		return null;
	}

	public String getSystemInfo() {
		return "App: " + this.getVersion() +"#"+AccessController.doPrivileged(new GetSystemInfo());
	}

	public String getTmpPath() {
		return System.getProperty("java.io.tmpdir");
	}

	private ElcoTwain getTwain() {
		if (twain == null)
			twain = new ElcoTwain(this);
		return twain;
	}

	public void imageCapture(final String srcFormat, final String fileName) {
		imageCapture(srcFormat, fileName, "", "");
	}

	public void imageCapture(final String srcFormat,	final String fileName, 
			final String tokenformat,	final String tokentypecaptureformat){	
		try {
			imageCapturePrivileged tester = new imageCapturePrivileged(srcFormat, fileName, tokenformat, tokentypecaptureformat, this);
			AccessController.doPrivileged(tester);				
		} catch (Exception e) {
			Logger.writeError("elcoApplet - imageCapture - " + e.getMessage());
		}
	}
	
	public String getImageCapture(){
		return getImageCapture("","");
	}
	
	public String getImageCapture(final String srcFormat, final String fileName){
		try {
			getImageCapturePrivileged tester = new getImageCapturePrivileged(srcFormat, fileName);		
			return AccessController.doPrivileged(tester);			
		} catch (Exception e) {
			Logger.writeError("elcoApplet - getImageCapture - " + e.getMessage());
			return null;
		}
	}

	public void init() {
		try {
			setLogDebug();
			Logger.writeInfo("elcoApplet Version ("+getVersion()+") - init - Start ");
			apContext = getAppletContext();
			serverUrl = this.getCodeBase().toString();
			runtime = Runtime.getRuntime();
			Logger.writeInfo("ServerBaseUrl: " + serverUrl);
			if (GetLoadComponent("loadSCL")) initLoginSmartCard();
			if (GetLoadComponent("loadFirma")) initSmartCardProvider();
			if (GetLoadComponent("loadStampe")) getPdfOne();
			Logger.writeInfo("elcoApplet - init - Fine");
		} catch (Exception e) {			
			Logger.writeError("elcoApplet - init - " + e.getMessage());	
		}
	}

	private void initActiveMQ() {
		Logger.writeDebug("elcoApplet - initActiveMQ - Start ");
		try {
			String brokerUrl = getParameterWithCheck("brokerUrl");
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
		final String param = getParameterWithCheck("SCLclass");
		Logger.writeDebug("elcoApplet - initLoginSmartCard - Start ");
		try {
			String status = null;
			final CardListenerInterface cclc = (CardListenerInterface) Class.forName(param).newInstance();
			cclc.init(this);
			new Thread(cclc).start();
		} catch (final Exception ex) {
			Logger.writeError("elcoApplet - initLoginSmartCard - Error: " + ex.getMessage());
			ex.printStackTrace();
		}
		Logger.writeDebug("elcoApplet - initLoginSmartCard - Fine ");
	}

	private ElcoPdfOne getPdfOne() {
		if (pdfone == null) {
			pdfone = new ElcoPdfOne(getProperty("pdfOne.license.1"),getProperty("pdfOne.license.2"), this);
			pdfone.setLayout();
		}
		return pdfone;
	}

	public void InviaMessaggio(String subject, String stringa, long timeToLive, int JMSPriority, String[] attributi){
		Logger.writeInfo("elcoApplet -  InviaMessaggio - Start");
		getAMQ().send(subject, stringa, timeToLive, JMSPriority, attributi);
		Logger.writeInfo("elcoApplet - InviaMessaggio - End");
	}

	public void PageDown(){
		getPdfOne().PageDown();
	}

	public void PageUp(){
		getPdfOne().PageUp();
	}

	public void PrimaPagina(){
		getPdfOne().PrimaPagina();
	}

	public boolean print(String safeNomeStampante, String rotate) {
		return getPdfOne().print(safeNomeStampante, rotate);
	}

	public String getDocumentPlainText() {
		return getPdfOne().getPlainText();
	}

	public void printOn(String printerName, boolean rotate) {
		getPdfOne().printOn(printerName, rotate);
	}

	public void reportError(String stringa, int JMSPriority){
		final String[]  queue = new String[2];
		queue[0]="HOST#"+GetLocalHostname()+"#STRING";		
		this.InviaMessaggio(errorTopic, stringa, 0, JMSPriority, queue);
	}

	public void runThread(String method, Object[] parms) {
		Logger.writeDebug("runThread("+method+",[...])");
		RunThread thread = new RunThread(this, method, parms);
		this.runThreadAdd(method, thread);
		thread.run();
	}

	private void runThreadAdd(String key, RunThread value) {
		RunThread oldVal = runThreads.get(key);
		if (oldVal != null)
			oldVal.interrupt();
		runThreads.put(key, value);
	}
	
	public void RuotaAntiOrario(){
		getPdfOne().Ruota(-90);
	}

	public void RuotaAntiOrario(int Angolo){
		getPdfOne().Ruota(-Angolo);
	}

	public void RuotaOrario(){
		getPdfOne().Ruota(90);
	}

	public void RuotaOrario(int Angolo){
		getPdfOne().Ruota(Angolo);
	}

	public String scan(String driver, String resolution, String format, String pixelType, String outputPath, String fileName) {
		return getTwain().scan(driver, resolution, format, pixelType, outputPath, fileName);
	}

	public String scanGeneric(String driver, String resolution, String format, String pixelType, String antigraffio) {
		return getTwain().scanGeneric(driver, resolution, format, pixelType, antigraffio);
	}

	
	
	public String scanAndReturn(String driver, String resolution, String pixelType ) {
		Logger.writeInfo("elcoApplet scanAndReturn Inizio");
		try {
			String   response = getTwain().scanGet(driver, resolution, pixelType);
			return response;
		} catch (PrivilegedActionException e) {
			Logger.writeError("elcoApplet scanAndReturn" + e.getMessage());
			return "";
		}
		
	}
	public void setDocument(byte[] document) {
		Document = document;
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

	public void setMQPdf(byte[] raw) {
		getPdfOne().setMQPdf(raw);
	}

	public void setNCopie(int nuovoNumeroCopie){
		Logger.writeInfo("elcoApplet setNCopie start Parametro : " + nuovoNumeroCopie);
		getPdfOne().nCopie =   nuovoNumeroCopie;
		Logger.writeInfo("elcoApplet setNCopie Fine");
	}

	public void setPagina(int Pagina) {
		getPdfOne().setPagina(Pagina);
	}

	private void setProviderPath(String path) {
		PKCS11_PROVIDER = path;
	}

	public void setSrcFromDataUrl(String dataurl) {
		getPdfOne().setSrcFromDataUrl(dataurl);
	}

	public void setSrcFromFile(String fileName) {
		getPdfOne().setSrcFromFile(fileName);
	}

	public String setSrcFromUrl(String Url) {
		return getPdfOne().setSrcFromUrl(Url);
	}

	public void SetTimeoutDownloadPdf(int Timeout) {
		TimeoutDownloadPdf = Timeout;
	}

	public void setZoom(){
		this.setZoom(new Double(100));
	}

	public void setZoom(Double newZoom){
		getPdfOne().setZoom(newZoom);
	}

	public void start() {
		Logger.writeDebug("started");
	}

	public void stop() {
		Logger.writeDebug("stopped");
	}

	public void testInitStampe(){
		getPdfOne();
	}

	public void UltimaPagina()	{
		getPdfOne().UltimaPagina();
	}

	public void ZoomIn(){
		this.ZoomIn(new Double(10));
	}

	public void ZoomIn(Double zoom) {
		getPdfOne().ZoomIn(zoom);
	}

	public void ZoomOut(){
		this.ZoomOut(new Double(10));
	}

	public void ZoomOut(Double zoom) {
		getPdfOne().ZoomOut(zoom);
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
		localDir = Utils.replaceEnvWithDef(localDir+"/"+filename, "${TEMP}/"+filename);
		Logger.writeDebug(String.format("downloadAndMonitorFile downloadUrl: %s | localPath: %s | filename: %s | overwrite: %s", 
				downloadUrl, localDir, filename, ""+overwrite));
		byte[] file = AccessController.doPrivileged(new GetArrayBytesFromUrl(downloadUrl));
		Logger.writeDebug(String.format("File scaricato: %s bytes", ""+file.length));
		final boolean saved = AccessController.doPrivileged(new FileSave(localDir, file, overwrite));
		if (saved){
			stopMonitoringFile(filename);// prima interrompe un eventuale monitoraggio dello stesso file
			file_monitors.put(filename, FileMonitorAndUpload.getTimer(localDir, intervalloMillisecondi, uploadUrl));
			if (openInEditor){
				Logger.writeInfo("downloadAndMonitorFile: apro editor predefinito");
				AccessController.doPrivileged(new FileOpenWithDefaultEditor(localDir));
			}
		}
		return saved;
	}
	

	public synchronized String downloadAndMonitorAndLockFile(String downloadUrl, String localDir, String filename,
			boolean overwrite, String uploadUrl, int intervalloMillisecondi, boolean openInEditor, String jSessionId) throws Exception {

		localDir = Utils.replaceEnvWithDef(localDir + "/" + filename, "${TEMP}/" + filename);
		Logger.writeDebug(String.format("downloadAndMonitorFile downloadUrl: %s | localPath: %s | filename: %s | overwrite: %s",
				downloadUrl, localDir, filename, "" + overwrite));
		byte[] file = AccessController.doPrivileged(new GetArrayBytesFromUrl(downloadUrl));
		Logger.writeDebug(String.format("File scaricato: %s bytes", "" + file.length));
		final Boolean downlaoded = AccessController.doPrivileged(new FileLock(jSessionId, true, filename));
		if (downlaoded) {			
			final boolean saved = AccessController.doPrivileged(new FileSave(localDir, file,overwrite));
			if (saved) {
				stopMonitoringFile(filename);// prima interrompe un eventuale monitoraggio dello stesso file
				if (openInEditor) {
					Logger.writeInfo("downloadAndMonitorFile: apro editor predefinito");
					AccessController.doPrivileged(new FileOpenWithDefaultEditor(localDir));
					file_monitors.put(filename, FileMonitorAndUpload.getTimer(localDir, intervalloMillisecondi, uploadUrl, jSessionId));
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
		Timer oldTimer = file_monitors.remove(filename);
		if (oldTimer != null) {
			oldTimer.cancel();
			Timer t = null;
			Logger.writeInfo(String.format("stopMonitoringFile: %s rimosso dal monitor", filename,""));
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
		String nuovoValore = "";
		int numFileAperti = 0;
		if (file_monitors.size() > 0) {
		Logger.writeInfo("Esistono ancora dei file monitorati");
			// si itera su una copia perche' stopMonitoringFile rimuove elementi dalla mappa
			for (Iterator<String> i = new ArrayList<String>(file_monitors.keySet()).iterator(); i.hasNext();) {
				key = i.next();
				Timer oldTimer = file_monitors.get(key);
				String pathCompleto;
				if (oldTimer instanceof FileMonitorTimer) {
					pathCompleto = ((FileMonitorTimer) oldTimer).getPathCompleto();
					Logger.writeInfo(String.format("File nel monitor: %s",pathCompleto));
					// se non c'ë il file sul percorso oppure non c'ë nessun altro handle da parte di qualche editor interrompo il monitoraggio del file_monitors
					if (!AccessController.doPrivileged(new FileIsOpen(pathCompleto, FileIsOpenStatus.OPENED))) {
						Logger.writeInfo("Interrompo il monitoring sul file chiuso");
						stopMonitoringFile(key);
					}else{
						Logger.writeInfo(String.format("Il file %s risulta ancora aperto su word e monitorato",pathCompleto));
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

	public String chooseAndOpenFile(String title, boolean open, String[] FileFilters, String rootPath){
		
		this.file_locale = (File) AccessController.doPrivileged(new FileChooser(title, open, FileFilters, rootPath));
		if(this.file_locale != null){
			String path = this.file_locale.getAbsolutePath();
			if(!open){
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
		private final Class[] classi_parametri;

		protected RunThread(elcoApplet applet, String metodo, Object... parametri) {
			this.applet = applet;
			this.metodo = metodo;
			this.parametri = parametri;
			this.classi_parametri = new Class[this.parametri.length];
			for (int i = 0; i < this.parametri.length; i++) {
				classi_parametri[i] = parametri[i].getClass();
			}
		}

		public void run() {
			try {
				applet.getClass().getMethod(this.metodo, this.classi_parametri).invoke(applet, this.parametri);
			} catch (Exception e) {
				Logger.writeError("RunThread.run() - " + e.getMessage());
			}
		}
	}
}
