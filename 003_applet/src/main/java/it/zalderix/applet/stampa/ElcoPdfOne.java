package it.zalderix.applet.stampa;

import com.gnostice.pdfone.PDFOne;
import com.gnostice.pdfone.PdfDocument;
import com.gnostice.pdfone.PdfPrinter;
import com.gnostice.pdfone.PdfViewer;

import it.zalderix.applet.base.Logger;
import it.zalderix.applet.elcoApplet;
import it.zalderix.applet.firma.RetrieveSignInfo;
import it.zalderix.applet.privileged.Base64Decode;
import it.zalderix.applet.privileged.GetArrayBytesFromUrl;
import it.zalderix.applet.privileged.PdfDocumentFromDataUrl;
import it.zalderix.applet.privileged.PdfPrinterCallMethods;
import it.zalderix.applet.privileged.PdfPrinterFactory;
import it.zalderix.applet.privileged.PdfPrinterPrint;
import it.zalderix.applet.privileged.PdfPrinterSetPrinter;
import it.zalderix.applet.privileged.PdfPrinterShowPrintDialog;
import it.zalderix.applet.privileged.PdfViewerGetPlainText;
import it.zalderix.applet.privileged.PdfViewerLoadDocument;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileInputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;

import org.json.JSONObject;

public class ElcoPdfOne {
	private final elcoApplet applet;
	private final PdfViewer pdfViewer;
	private PdfDocument pdfDoc = null;
	private PdfPrinter pdfPrinter = null;

	public int nCopie = 1;

	public ElcoPdfOne(String customer, String productKey, final elcoApplet applet) {
		PDFOne.activate(customer, productKey);
		pdfViewer = new PdfViewer();
		this.applet = applet;

	}

	public void setLayout() {
		Logger.writeInfo("elcoApplet - initStampe - Start ");

		Logger.writeDebug("elcoApplet - initStampe - Inizializzato Pdf Viewer ");

		applet.setLayout(new BorderLayout());
		Logger.writeDebug("elcoApplet - initStampe - Inizializzato  BorderLayout");

		applet.add(pdfViewer, BorderLayout.CENTER);

		Logger.writeInfo("elcoApplet - initStampe - Fine ");
	}

	public void nullDocument() {
		pdfDoc = null;
		applet.setDocument(null);
	}

	public void printOn(final String conf, boolean showDialog){



		Logger.writeInfo("elcoApplet printOn start");
		try {

			pdfPrinter = AccessController.doPrivileged(new PdfPrinterFactory(pdfDoc));

			Logger.writeDebug("elcoApplet printOn settato Document Lancio la Stampa");

			if(conf != null && !conf.equals(""))
				AccessController.doPrivileged(new PdfPrinterCallMethods(pdfPrinter, conf));


			AccessController.doPrivileged(new PdfPrinterShowPrintDialog(pdfPrinter, showDialog));

			Logger.writeInfo("elcoApplet printOn Fine");

		} catch (Exception e) {
			Logger.writeError("elcoApplet - printOn - Error: " + e.getMessage());
		}
	}

	public boolean print(final String printerName, final String conf) {

		Logger.writeInfo("elcoApplet print - start - con Parametri : " + printerName + " - " + conf);

		PrivilegedAction<PdfPrinter> printerFactory = new PdfPrinterFactory(pdfDoc);
		pdfPrinter = AccessController.doPrivileged(printerFactory);

		Logger.writeDebug("elcoApplet print - inizializzato PdfPrinter con document");

		try {
			AccessController.doPrivileged(new PdfPrinterSetPrinter(pdfPrinter,printerName));
			Logger.writeDebug("elcoApplet print - setto stampante : " + printerName);
		}
		catch(Exception e){
			Logger.writeError("elcoApplet print - errore set stampante: " + e.getMessage());

		}

		if(conf != null && !conf.equals("")) {
			Logger.writeDebug("elcoApplet print - aggiungo parametri");
			try{
				AccessController.doPrivileged(new PdfPrinterCallMethods(pdfPrinter, conf));}
			catch(Exception e)
			{
				Logger.writeError("elcoApplet print - errore aggiunta parametri: " + e.getMessage());
			}
		}
		
		
		try {
			String pageRange = "1-" + pdfDoc.getPageCount();
			Logger.writeDebug("elcoApplet print - range stampa:" + pageRange);
			AccessController.doPrivileged (new PdfPrinterPrint(pdfPrinter,pageRange,this.nCopie));


			Logger.writeInfo("elcoApplet print - Fine");
			return true;

		} catch (Exception e) {
			Logger.writeError("elcoApplet - print - Error: " + e.getMessage());
			e.printStackTrace();
			return false;
		} finally {
			try {
				pdfPrinter.closeDocument();
				pdfPrinter = null;
			} catch (Exception e) {
				Logger.writeError("elcoApplet - print - pdfPrinter.closeDocument() - Error: " + e.getMessage());
			}
		}
	}

	public void Ruota(final int angle) {
		try {
			Logger.writeInfo("elcoApplet - Ruota - Start ");
			pdfViewer.setRotationAngle(pdfViewer.getRotationAngle() + angle);
			Logger.writeInfo("elcoApplet - Ruota - End ");
		} catch (Exception e) {
			Logger.writeError("elcoApplet - Ruota - Error: " + e.getMessage());
		}

	}

	public void setZoom(Double zoom) {
		try {
			Logger.writeInfo("elcoApplet - setZoom - Start  parametro:" + zoom);
			pdfViewer.setZoom(zoom);
			Logger.writeInfo("elcoApplet - setZoom - End ");
		} catch (Exception e) {
			Logger.writeError("elcoApplet - setZoom - " + e.getMessage());
		}
	}

	public void ZoomIn(Double parameter) {

		try {
			Logger.writeInfo("elcoApplet ZoomIn Start Parametro " + parameter);
			setZoom(pdfViewer.getZoom() + parameter);
			Logger.writeInfo("elcoApplet ZoomIn Fine ");
		} catch (Exception e) {
			Logger.writeError("elcoApplet - ZoomIn - " + e.getMessage());
		}
	}

	public void ZoomOut(Double parameter) {

		try {
			Logger.writeInfo("elcoApplet ZoomOut Start Parametro " + parameter);
			setZoom(pdfViewer.getZoom() - parameter);
			Logger.writeInfo("elcoApplet ZoomOut Fine ");
		} catch (Exception e) {
			Logger.writeError("elcoApplet - ZoomOut - " + e.getMessage());
		}
	}

	public void PageUp() {

		try {
			Logger.writeInfo("elcoApplet PageUp Start");
			int paginaAttuale = pdfViewer.getCurrentPage();
			paginaAttuale = paginaAttuale - 1;
			Logger.writeInfo("elcoApplet PageUp tentativo di andare a pagina " + paginaAttuale);
			setPagina(paginaAttuale);
			Logger.writeInfo("elcoApplet PageUp Fine ");
		} catch (Exception e) {
			Logger.writeError("elcoApplet - PageUp - " + e.getMessage());
		}
	}

	public void PageDown() {

		try {
			Logger.writeInfo("elcoApplet PageDown Start");
			int paginaAttuale = pdfViewer.getCurrentPage();
			paginaAttuale = paginaAttuale + 1;
			Logger.writeInfo("elcoApplet PageDown tentativo di andare a pagina " + paginaAttuale);
			setPagina(paginaAttuale);
			Logger.writeInfo("elcoApplet PageDown Fine ");
		} catch (Exception e) {
			Logger.writeError("elcoApplet - PageDown - Error: " + e.getMessage());
		}

	}

	public void setPagina(int p) {
		if (p < 1) {
			Logger.writeInfo("elcoApplet setPagina Impossibile andare alla pagina 0");
			return;
		}

		if (p > pdfViewer.getPageCount()) {
			Logger.writeInfo("elcoApplet setPagina Impossibile andare alla pagina " + p + " numero di pagine totali:" + pdfViewer.getPageCount());
			return;
		}
		try {
			Logger.writeInfo("elcoApplet setPagina Start Parametro null levo 10");

			pdfViewer.setCurrentPage(p);

			Logger.writeInfo("elcoApplet setPagina Fine ");
		} catch (Exception e) {
			Logger.writeError("elcoApplet - setPagina - Error: " + e.getMessage());
		}
	}

	public void PrimaPagina() {
		try {
			pdfViewer.setCurrentPage(1);
		} catch (Exception e) {
			Logger.writeError("elcoApplet - PrimaPagina - Error: " + e.getMessage());
		}
	}

	public void UltimaPagina() {
		try {
			pdfViewer.setCurrentPage(pdfViewer.getPageCount());
		} catch (Exception e) {
			Logger.writeError("elcoApplet - UltimaPagina - Error: " + e.getMessage());
		}
	}

	public String getNPagine() {
		try {
			return String.valueOf(pdfViewer.getPageCount());
		} catch (Exception e) {
			Logger.writeError("elcoApplet - getNPagine - " + e.getMessage());
			return "0";
		}
	}

	public void setMQPdf(byte[] pdfByte){
		Logger.writeInfo("elcoApplet Chiamato setMQPdf ");
		try {
			try{

				//Chiudo il documento e distruggo la visualizzazione se presente;
				pdfViewer.closeDocument();
			}
			catch(Exception e){
				Logger.writeInfo("elcoApplet - setMQPdf - " + e.getMessage());
			}


			Logger.writeDebug("elcoApplet setMQPdf Inizializzato setMQPdf");

			setDocument(pdfByte);


			Logger.writeDebug("elcoApplet  setMQPdf settato il document size: " + pdfByte.length);

			pdfViewer.loadDocument(applet.getDocument());

			Logger.writeInfo("elcoApplet  setMQPdf Fine");
		} catch (Exception e) {
			Logger.writeError("elcoApplet - setMQPdf - Error: " + e.getMessage());
		}
	}

	public void setSrcFromFile(String filepath) {
		Logger.writeInfo("elcoApplet - setSrcFromFile con parametro: " +filepath);
		FileInputStream fis = null;

		try{

			try {
				pdfViewer.closeDocument();
			}
			catch(Exception e){
				Logger.writeInfo("elcoApplet - setSrcFromFile - " + e.getMessage());
			}
			File file = new File(filepath);
			fis = new FileInputStream(filepath);
			byte[] bytes = new byte[(int)file.length()];

			fis.read(bytes);

			Logger.writeDebug("elcoApplet setSrcFromFile Inizializzato GetBytesFromUrl");

			setDocument(bytes);

			Logger.writeDebug("elcoApplet  setSrcFromFile settato il document");

			AccessController.doPrivileged(new PdfViewerLoadDocument(pdfViewer,applet.getDocument()));

			if(!applet.getParameterBoolean("disableChangeHandler"))
				applet.CallJS("NS_FENIX_PRINT.documentChangeHandler('" + escapeJs(filepath) + "')");

			Logger.writeInfo("elcoApplet  setSrcFromFile Fine");
		} catch (Exception e) {
			Logger.writeError("elcoApplet - setSrcFromFile - Error: " + e.getMessage());
		}finally {
			try {
				fis.close();
			} catch (Exception e) {
				Logger.writeError(e.getMessage());
			}
		}
	}

	public void setDocument(byte[] data){
		Logger.writeInfo("elcoApplet setDocument Start");
		try {
			if (pdfDoc != null) {
				Logger.writeInfo("elcoApplet setDocument close");
				pdfDoc.close();
				pdfDoc = null;
			}

			pdfDoc = new PdfDocument();

			pdfDoc.load(data);

			applet.setDocument(data);
		} catch (Exception e) {
			Logger.writeError("elcoApplet - setDocument - Error: " + e.getMessage());
		}
		Logger.writeInfo("elcoApplet setDocument Fine");
	}

	public void setDocument(PdfDocument pdfDoc){
		Logger.writeInfo("ElcoPdfOne.setDocument PdfDocument - inizio");

		try {


			if (this.pdfDoc != null) {

				Logger.writeInfo("ElcoPdfOne.setDocument PdfDocument close");

				this.pdfDoc.close();
				this.pdfDoc = null;
			}

			this.pdfDoc = pdfDoc;

			

		}
		catch(Exception e){
			Logger.writeError("ElcoPdfOne.setDocument PdfDocument  - Error: " + e.getMessage());

		}

		Logger.writeInfo("elcoApplet.getDocument - fine");



	}

	public String setSrcFromUrl(final String srcurl) {
		Logger.writeInfo("elcoApplet - setSrcFromUrl con parametro: " + srcurl);

		JSONObject response = new JSONObject();

		try {

			//Chiudo il documento e distruggo la visualizzazione se presente;
			try{


				pdfViewer.closeDocument();
				pdfViewer.dispose();

			}
			catch(Exception e){
				Logger.writeInfo("elcoApplet - setSrcFromUrl - " + e.getMessage());
			}
			
			byte[] bytes =  AccessController.doPrivileged(new GetArrayBytesFromUrl(srcurl));
			
			
			RetrieveSignInfo retrieveSigInfo = new RetrieveSignInfo();
			byte[] unSignedByte=retrieveSigInfo.getOriginalByte(bytes);

			setDocument(unSignedByte);

			Logger.writeDebug("elcoApplet  setSrcFromUrl settato il document");
			
			AccessController.doPrivileged(new PdfViewerLoadDocument(pdfViewer,applet.getDocument()));

			if(!applet.getParameterBoolean("disableChangeHandler"))
				applet.CallJS("NS_FENIX_PRINT.documentChangeHandler('" + escapeJs(srcurl) + "')");

			Logger.writeInfo("elcoApplet  setSrcFromUrl Fine");

			response.put("status", "OK");
			response.put("message", srcurl);

		} catch (Exception e) {
			nullDocument();
			response.put("status", "KO");
			response.put("message", e.getMessage());
			Logger.writeError("elcoApplet - setSrcFromUrl - Error: " + e.getMessage());
		}

		return response.toString();
	}

	public String setSrcFromDataUrl(String dataUrl) {

		Logger.writeInfo("elcoApplet - setSrcFromDataUrl - inizio");

		JSONObject response = new JSONObject();
		String base64sep = ";base64,";
		int iSep = dataUrl.indexOf(base64sep);
		int isSepLen = base64sep.length();
		if(iSep<0) {base64sep=","; isSepLen = 1;iSep = dataUrl.indexOf(base64sep);}
		String mimeType = dataUrl.substring("data:".length(), iSep);
		Logger.writeInfo("elcoApplet - setSrcFromDataUrl - mime-type: " + mimeType);
		String strBase64 = dataUrl.substring(iSep + isSepLen);
		
		try {
			try {
				pdfViewer.closeDocument();
				pdfViewer.dispose();
			}catch(Exception e){
				Logger.writeInfo("elcoApplet - setSrcFromUrl - " + e.getMessage());
			}
			if("application/pdf".equalsIgnoreCase(mimeType)){
				setDocument(AccessController.doPrivileged(new Base64Decode(strBase64)));
				AccessController.doPrivileged(new PdfViewerLoadDocument(pdfViewer,applet.getDocument()));
				if(!applet.getParameterBoolean("disableChangeHandler")) {
					applet.CallJS("NS_FENIX_PRINT.documentChangeHandler('" + escapeJs(mimeType) + "')");
				}
			}else{
				setDocument(AccessController.doPrivileged(new PdfDocumentFromDataUrl(strBase64)));
			}

			Logger.writeInfo("elcoApplet  setSrcFromUrl Fine");
			response.put("status", "OK");
			response.put("message", "caricato " + mimeType);

		} catch (Exception e) {
			nullDocument();
			response.put("status", "KO");
			response.put("message", e.getMessage());
			Logger.writeError("elcoApplet - setSrcFromDataUrl - " + e.getMessage());
		}

		Logger.writeInfo("elcoApplet - setSrcFromDataUrl - fine");

		return response.toString();
	}

	public String getPlainText() {
		Logger.writeInfo("elcoApplet - getPlainText - inizio");
		try{
			return AccessController.doPrivileged(new PdfViewerGetPlainText(pdfViewer));
		}catch(PrivilegedActionException e) {
			Logger.writeError("elcoApplet - getPlainText - " + e.getMessage());
			return e.getMessage();
		}
	}
	
	public void destroy() {
		applet.remove(pdfViewer);
	}

	// Escapes a value for use inside a single-quoted JavaScript string literal
	private static String escapeJs(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
	}
}
