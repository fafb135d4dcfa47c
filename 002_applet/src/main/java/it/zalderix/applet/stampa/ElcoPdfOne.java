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
import it.zalderix.applet.privileged.PdfViewerLoadDocument;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileInputStream;
import java.security.AccessController;

import org.json.JSONObject;

/**
 * Classe usata per stampare file PDF tramite PDFOne
 */
public class ElcoPdfOne
{
	private PdfDocument pdfDoc=null;
    private PdfPrinter pdfPrinter=null;

	private final PdfViewer pdfViewer;
	private final elcoApplet app;
	
	/**
	 * Numero di copie da stampare
	 */
	public int nCopie=1;
	
	/**
	 * Costruttore
	 * @param licenseKey: chiave di licenza
	 * @param company: nome azienda
	 * @param app: Instanza dell'applet
	 */
	public ElcoPdfOne(String licenseKey, String company, elcoApplet app)
	{
		PDFOne.activate(licenseKey, company);
		pdfViewer= new PdfViewer();
		this.app=app;		
	}
	
    /**
     * Imposta il Layout per mostrare il pdfviewer
     */
	public void setLayout()
    {
    	Logger.writeInfo("elcoApplet - initStampe - Start ");
    	Logger.writeDebug("elcoApplet - initStampe - Inizializzato Pdf Viewer ");
        this.app.setLayout(new BorderLayout());
        Logger.writeDebug("elcoApplet - initStampe - Inizializzato  BorderLayout");
        this.app.add(pdfViewer,"Center");
    	Logger.writeInfo("elcoApplet - initStampe - Fine ");
	}
    
    /**
     * Resetta il documento
     */
    public void nullDocument()
    {
    	pdfDoc=null;
    	app.setDocument(null);
    }
	
    /**
     * Stampa un documento con o senza dialog
     * @param printerName: parametri di stampa
     * @param showDialog: true/false ( con dialog/senza)
     */
    public void printOn(String printerName, boolean showDialog)
    {
    	Logger.writeInfo("elcoApplet printOn start");
        try
        {
            pdfPrinter= AccessController.doPrivileged (new PdfPrinterFactory(pdfDoc));
			Logger.writeDebug("elcoApplet printOn settato Document Lancio la Stampa");
			
			if (printerName!=null&&!printerName.equals(""))
			{
				AccessController.doPrivileged (new PdfPrinterCallMethods(pdfPrinter, printerName));
			}
			AccessController.doPrivileged (new PdfPrinterShowPrintDialog(pdfPrinter, showDialog));
			Logger.writeInfo("elcoApplet printOn Fine");
        }
        catch (Exception a)
        {
        	Logger.writeError("elcoApplet - printOn - Error: " + a.getMessage() );
        }
    }
	
    /**
     * Stampa un documento con opzioni
     * @param parameterStampe
     * @param parameterTipoCarta
     * @return boolean 
     */
    public boolean print(String parameterStampe, String parameterTipoCarta)
    {
    	Logger.writeInfo("elcoApplet print - start - con Parametri : " + parameterStampe + " - " +parameterTipoCarta );

    	pdfPrinter=AccessController.doPrivileged (new PdfPrinterFactory(pdfDoc));   	
		Logger.writeDebug("elcoApplet print - inizializzato PdfPrinter con document");
		//***** STAMPA  *****************************
		try
		{
			AccessController.doPrivileged (new PdfPrinterSetPrinter(pdfPrinter,parameterStampe));
			Logger.writeDebug("elcoApplet print - setto stampante : " + parameterStampe );

		}
		catch (Exception a1)
		{
			Logger.writeError("elcoApplet print - errore set stampante: " + a1.getMessage());
		}
				
	
		if (parameterTipoCarta!=null&&!parameterTipoCarta.equals(""))
		{
			Logger.writeDebug("elcoApplet print - aggiungo parametri" );
			
			try
			{
				AccessController.doPrivileged (new PdfPrinterCallMethods(pdfPrinter,parameterTipoCarta));
			}
			catch (Exception b)
			{
				Logger.writeError("elcoApplet print - errore aggiunta parametri: " +b.getMessage());
			}
		}              			
		try
		{
			String rangePage="1-"+pdfDoc.getPageCount();
			Logger.writeDebug("elcoApplet print - range stampa:" + rangePage );
			AccessController.doPrivileged (new PdfPrinterPrint(pdfPrinter,rangePage, nCopie));
			Logger.writeInfo("elcoApplet print - Fine");
			return true;
		}
		catch (Exception a)
		{
			Logger.writeError("elcoApplet - print - Error: " + a.getMessage() );
            a.printStackTrace();
			return false;
		}
		finally
		{
			try
			{
				pdfPrinter.closeDocument();
				pdfPrinter=null;
			}
			catch (Exception x)
			{
				Logger.writeError("elcoApplet - print - pdfPrinter.closeDocument() - Error: " + x.getMessage() );
			}
		}
    }
	
    /**
     * Ruota il documento con PdfViewer
     * @param parameter
     */
    public void Ruota(int parameter)
    {
    	try{
	        Logger.writeInfo("elcoApplet - Ruota - Start ");
	        pdfViewer.setRotationAngle(pdfViewer.getRotationAngle()+parameter);
	    	Logger.writeInfo("elcoApplet - Ruota - End ");
    	}catch(Exception a)
    	{
    		Logger.writeError("elcoApplet - Ruota - Error: " + a.getMessage());
    	}
    }
	
    /**
     * Cambia zoom del pdfViewer
     * @param value Double
     */
	public void setZoom(Double value)
	{
	    try                                       
	    {
	    	Logger.writeInfo("elcoApplet - setZoom - Start  parametro:" + value);
		    pdfViewer.setZoom(value);
		    Logger.writeInfo("elcoApplet - setZoom - End ");
	    }catch(Exception e)
	    {
    		Logger.writeError("elcoApplet - setZoom - " + e.getMessage());
	    }
	}
	
	public void ZoomIn(Double value)
	{
		try
		{
			Logger.writeInfo("elcoApplet ZoomIn Start Parametro " + value);
	        Double zoom=pdfViewer.getZoom();
	        
	        setZoom(zoom+value);
	        
	        
	        Logger.writeInfo("elcoApplet ZoomIn Fine ");
		}
		catch (Exception a)
		{
			Logger.writeError("elcoApplet - ZoomIn - "+a.getMessage());
		}
	}

	public void ZoomOut(Double value)
	{
		try
		{
			Logger.writeInfo("elcoApplet ZoomOut Start Parametro " + value);
	        Double zoom=pdfViewer.getZoom();
	        setZoom(zoom-value);
	        Logger.writeInfo("elcoApplet ZoomOut Fine ");
		}
		catch (Exception e)
		{
			Logger.writeError("elcoApplet - ZoomOut - "+e.getMessage());
		}
	}
    
	public void PageUp()
	{
		try
		{
			Logger.writeInfo("elcoApplet PageUp Start");
			int page = pdfViewer.getCurrentPage()-1;
			Logger.writeInfo("elcoApplet PageUp tentativo di andare a pagina " + page);
			setPagina(page);
			Logger.writeInfo("elcoApplet PageUp Fine ");
		}
		catch(Exception a)
		{
			Logger.writeError("elcoApplet - PageUp - "+a.getMessage());
		}
	}

	
	public void PageDown()
	{
		try
		{
			Logger.writeInfo("elcoApplet PageDown Start");
			int page = pdfViewer.getCurrentPage()+1;
			Logger.writeInfo("elcoApplet PageDown tentativo di andare a pagina " + page);
			setPagina(page);
			Logger.writeInfo("elcoApplet PageDown Fine ");
		}
		catch(Exception a)
		{
			Logger.writeError("elcoApplet - PageDown - Error: " + a.getMessage());
		}
	}
	
	public void setPagina(int intParam)
	{

		if (intParam<1)
		{
			Logger.writeInfo("elcoApplet setPagina Impossibile andare alla pagina 0");
			return;
		}
		if (intParam>pdfViewer.getPageCount())
		{
			Logger.writeInfo("elcoApplet setPagina Impossibile andare alla pagina " + intParam + " numero di pagine totali:" + pdfViewer.getPageCount() );
			return;
		}
		try
		{
            Logger.writeInfo("elcoApplet setPagina Start Parametro null levo 10");
            pdfViewer.setCurrentPage(intParam);
            Logger.writeInfo("elcoApplet setPagina Fine ");

		}
		catch (Exception a)
		{
			Logger.writeError("elcoApplet - setPagina - Error: " + a.getMessage());
		}
	}	
	public void PrimaPagina()
	{
		try
		{
			pdfViewer.setCurrentPage(1);
		}
		catch (Exception a)
		{
			Logger.writeError("elcoApplet - PrimaPagina - Error: " + a.getMessage());
		}
	}

	public void UltimaPagina()
	{
		try
		{
			pdfViewer.setCurrentPage(pdfViewer.getPageCount());
		}
		catch (Exception a)
		{
			Logger.writeError("elcoApplet - UltimaPagina - Error: " + a.getMessage());
		}
	}
	
	public String getNPagine()
	{
		try
		{
			return String.valueOf(pdfViewer.getPageCount());
		}
		catch (Exception a)
		{
			Logger.writeError("elcoApplet - getNPagine - "+a.getMessage() );
			return "0";
		}
	}
	/**
     * Carica  il documento con PdfViewer
     * @param arrBytesFile: bytes[] file pdf
     */
	public void setMQPdf(byte[] arrBytesFile)
	{
        Logger.writeInfo("elcoApplet Chiamato setMQPdf ");
    	try
		{
			try
			{
				pdfViewer.closeDocument();
			} 
			catch (Exception a)
			{
				Logger.writeInfo("elcoApplet - setMQPdf - " + a.getMessage());
			}
			Logger.writeDebug("elcoApplet setMQPdf Inizializzato setMQPdf");
	        setDocument(arrBytesFile);
	        Logger.writeDebug("elcoApplet  setMQPdf settato il document size: " + arrBytesFile.length);
	        pdfViewer.loadDocument(app.getDocument());
	        Logger.writeInfo("elcoApplet  setMQPdf Fine");            
		}
		catch (Exception a)
		{
			Logger.writeError("elcoApplet - setMQPdf - Error: " + a.getMessage());
		}
	
	}
	
	public void setSrcFromFile(String path){

		Logger.writeInfo("elcoApplet - setSrcFromFile con parametro: " + path);

		FileInputStream fileInputStream=null;
		try
		{
			try
			{
				pdfViewer.closeDocument();
			} catch (Exception a)
			{
				Logger.writeInfo("elcoApplet - setSrcFromFile - " + a.getMessage());
			}

			File file = new File(path);

			fileInputStream = new FileInputStream(path);

			byte[] arrBytesFile = new byte[(int) file.length()];

			//read file into bytes[]
			fileInputStream.read(arrBytesFile);

			Logger.writeDebug("elcoApplet setSrcFromFile Inizializzato GetBytesFromUrl");
			setDocument(arrBytesFile);
			Logger.writeDebug("elcoApplet  setSrcFromFile settato il document");
			AccessController.doPrivileged(new PdfViewerLoadDocument(pdfViewer, app.getDocument()));

			if (!app.getParameterBoolean("disableChangeHandler"))
				app.CallJS("NS_FENIX_PRINT.documentChangeHandler('"+escapeJs(path)+"')");


			Logger.writeInfo("elcoApplet  setSrcFromFile Fine");
	    }
		catch (Exception a)
		{
			Logger.writeError("elcoApplet - setSrcFromFile - Error: " + a.getMessage());
		}
		finally
		{
			try
			{
				fileInputStream.close();
			}
			catch (Exception x)
			{
				Logger.writeError(x.getMessage());
			}
		}

	}

	
    /**
     * Setta il Document
     * @param arrByte: bytes[] file pdf
     */
    public void setDocument(byte arrByte[])
    {
    	Logger.writeInfo("elcoApplet setDocument Start");
    	try
		{
    		if (pdfDoc!=null)
    		{
    			Logger.writeInfo("elcoApplet setDocument close");
	    		pdfDoc.close();
	    		pdfDoc=null;
    		}
    		
			pdfDoc=new PdfDocument();
			pdfDoc.load(arrByte);
			
			app.setDocument(arrByte);
			
    	}
		catch (Exception a)
		{
			Logger.writeError("elcoApplet - setDocument - Error: " + a.getMessage());
		}
    	Logger.writeInfo("elcoApplet setDocument Fine");
    }
    
    public void setDocument(PdfDocument pdfDoc)
    {
    	Logger.writeInfo("ElcoPdfOne.setDocument PdfDocument - inizio");
    	try
    	{
    		if (this.pdfDoc!=null)
    		{
    			Logger.writeInfo("ElcoPdfOne.setDocument PdfDocument close");
	    		this.pdfDoc.close();
	    		this.pdfDoc=null;
    		}
    		
			this.pdfDoc=pdfDoc;
    	}
    	catch (Exception e)
    	{
    		Logger.writeError("ElcoPdfOne.setDocument PdfDocument  - Error: " + e.getMessage());
    	}
    	Logger.writeInfo("elcoApplet.getDocument - fine");
    	
    }
    
    /**
     * Recupera il file da Url
     * @param url
     * @return
     */
    public String setSrcFromUrl(String url)
    {
		Logger.writeInfo("elcoApplet - setSrcFromUrl con parametro: " + url);
		
		JSONObject result = new JSONObject();
		
		try{
			try
			{
				pdfViewer.closeDocument();
				pdfViewer.dispose();
			} catch (Exception a)
			{
				Logger.writeInfo("elcoApplet - setSrcFromUrl - " + a.getMessage());
			}
			
	        RetrieveSignInfo obj = new RetrieveSignInfo();
	        byte byte1[] = AccessController.doPrivileged(new GetArrayBytesFromUrl(url));
	        byte byte2[] =obj.getOriginalByte(byte1);
	        setDocument(byte2);		
	        Logger.writeDebug("elcoApplet  setSrcFromUrl settato il document");
	        AccessController.doPrivileged(new PdfViewerLoadDocument(pdfViewer, app.getDocument()));

			if (!app.getParameterBoolean("disableChangeHandler"))
				app.CallJS("NS_FENIX_PRINT.documentChangeHandler('" + escapeJs(url) + "')");

	        Logger.writeInfo("elcoApplet  setSrcFromUrl Fine");
	        result.put("status", "OK");
	        result.put("message", url);
		}
		catch(Exception a)
		{
			nullDocument();
			result.put("status", "KO");
			result.put("message",a.getMessage());
			Logger.writeError("elcoApplet - setSrcFromUrl - Error: " + a.getMessage());
		}
		return result.toString();
    }

	/**
	 * Setta il documento utilizzando un DataUrl
	 *
	 * @param dataUrl String data url
	 * @return esito in JSON
	 */
	public String setSrcFromDataUrl(String dataUrl)
	{

		Logger.writeInfo("elcoApplet - setSrcFromDataUrl - inizio");

		JSONObject result = new JSONObject();
		String data;

		//cerca separatore tra mime-type e dati
		int mimeSeparator = dataUrl.indexOf(";base64,");
		int separatorSize = 8;

		if (mimeSeparator < 0)
		{
			mimeSeparator = dataUrl.indexOf(",");
			separatorSize = 1;
		}

		//recupera mime-type
		String mimeType = dataUrl.substring(5, mimeSeparator);
		Logger.writeInfo("elcoApplet - setSrcFromDataUrl - mime-type: " + mimeType);

		//recupera i dati
		data = dataUrl.substring(mimeSeparator + separatorSize);

		try
		{
			try
			{
				pdfViewer.closeDocument();
				pdfViewer.dispose();
			}
			catch (Exception a)
			{
				Logger.writeInfo("elcoApplet - setSrcFromUrl - " + a.getMessage());
			}

			//verifica se il mime-type è application/pdf
			if("application/pdf".equalsIgnoreCase(mimeType))
			{
				byte[] byte2 = AccessController.doPrivileged(new Base64Decode(data));
				setDocument(byte2);
				AccessController.doPrivileged(new PdfViewerLoadDocument(pdfViewer, app.getDocument()));

				if (!app.getParameterBoolean("disableChangeHandler"))
					app.CallJS("NS_FENIX_PRINT.documentChangeHandler('" + mimeType + "')");
			}
			else
			{
				setDocument(AccessController.doPrivileged(new PdfDocumentFromDataUrl(data)));
			}

			Logger.writeInfo("elcoApplet  setSrcFromUrl Fine");
			result.put("status", "OK");
			result.put("message", "caricato " + mimeType);
		}
		catch (Exception e)
		{
			nullDocument();
			result.put("status", "KO");
			result.put("message", e.getMessage());
			Logger.writeError("elcoApplet - setSrcFromDataUrl - " + e.getMessage());
		}

		Logger.writeInfo("elcoApplet - setSrcFromDataUrl - fine");
		return result.toString();
	}

	/**
	 * Distruggi componenti
	 */
	public void destroy()
	{
		this.app.remove(pdfViewer);
	}

	/**
	 * Protegge backslash e apici per l'uso in una stringa JavaScript
	 */
	private static String escapeJs(String value)
	{
		if (value == null)
			return null;
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
}
