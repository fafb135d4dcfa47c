package it.zalderix.applet.stampa;

import com.gnostice.pdfone.PDFOne;
import com.gnostice.pdfone.PdfDocument;
import com.gnostice.pdfone.PdfException;
import com.gnostice.pdfone.PdfPage;
import com.gnostice.pdfone.PdfPageSize;
import com.gnostice.pdfone.PdfPrinter;
import com.gnostice.pdfone.PdfViewer;

import it.zalderix.applet.base.AlwaysTop;
import it.zalderix.applet.base.Base64;
import it.zalderix.applet.base.Logger;
import it.zalderix.applet.elcoApplet;
import it.zalderix.applet.firma.RetrieveSignInfo;
import it.zalderix.applet.privileged.Base64Decode;
import it.zalderix.applet.privileged.FileRead;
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
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedActionException;

import javax.imageio.ImageIO;
import javax.print.attribute.standard.Sides;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Classe usata per stampare file PDF tramite PDFOne
 * Questa classe ha i metodi per stampare in silent.
 * PDF Viewer utilizza un oggetto document interno, non necessariamento lo stesso usato da applet.
 * Questa classe permette di mantenere al tempo stesso le due versioni
 */
public class ElcoPdfOne {
	/**
	 * Numero di copie da stampare
	 */
    public int nCopie = 1; //Numero di copie per stampa
    private final elcoApplet applet;
    private final PdfViewer pdfViewer;
    /**
     * pdfDoc serves printing and page images, while the viewer loads the applet's byte array; the
     * setters keep both holding the same content.
     */
    private PdfDocument pdfDoc = null;

    private PdfPrinter pdfPrinter = null;

	/**
	 * Costruttore
	 * @param licenseKey: chiave di licenza
	 * @param company: nome azienda
	 * @param app: Instanza dell'applet
	 */
    public ElcoPdfOne(String pdfOneCode1, String pdfOneCode2, elcoApplet applet)
    {
        PDFOne.activate(pdfOneCode1, pdfOneCode2);
        pdfViewer = new PdfViewer();
        this.applet = applet;
    }

    /**
     * Imposta il Layout per mostrare il pdfviewer
     * Serve per il layout del CostruttoreLayout
     */
    public void setLayout()
    {
        Logger.writeInfo("elcoApplet - initStampe - Start ");
        Logger.writeDebug("elcoApplet - initStampe - Inizializzato Pdf Viewer ");
        // BorderLayout with the viewer in CENTER lets the viewer fill the whole applet.
        applet.setLayout(new BorderLayout());
        Logger.writeDebug("elcoApplet - initStampe - Inizializzato  BorderLayout");
        applet.add(pdfViewer,BorderLayout.CENTER);
        Logger.writeInfo("elcoApplet - initStampe - Fine ");
    }
    /**
     * Resetta il documento
     * Serve per forzare il garbage valorize il document a null
     * in modo che anche pdfElco non abbia più riferimento al documento.
     * Usa questo metodo solo in casi estremi dato che si può perdere il pdf aperto!!!
     */
    public void nullDocument()
    {
        try
        {
            if(pdfDoc!=null)
                pdfDoc.close();
        }catch(Exception e)
        {
            Logger.writeError("elcoApplet - nullDocument - Error: " +e.getMessage());
        }
        // A close error is only logged; both references are cleared regardless.
        pdfDoc = null;
        applet.setDocument(null);
    }
    /**
     * Stampa un documento con o senza dialog
     * @param params: parametri di stampa
     * @param nativo: true/false ( finestra di stampa del sistema/di PDFOne)
     * Attivami la stampa passando anche i parametri opzionali, mostrami la finestra di stampa se lo desidero
     * Usa PDFOne !!!
     */
    public void printOn(String params, boolean nativo)
    {
        Logger.writeInfo("elcoApplet printOn start");
        try
        {
            //Instanzio la stampa
            pdfPrinter = AccessController.doPrivileged(new PdfPrinterFactory(pdfDoc));
            Logger.writeDebug("elcoApplet printOn settato Document Lancio la Stampa");
            // Optional settings are applied only when params is non-empty. The printer stays in
            // pdfPrinter and, unlike in print, is not closed here.
            if((params!=null) && (!params.equals("")))
                AccessController.doPrivileged(new PdfPrinterCallMethods(pdfPrinter,params));
            AccessController.doPrivileged(new PdfPrinterShowPrintDialog(pdfPrinter,nativo));
            Logger.writeInfo("elcoApplet printOn Fine");
        }catch(Exception ex)
        {
            Logger.writeError("elcoApplet - printOn - Error: " +ex.getMessage());
        }
    }
    /**
     * Stampa un documento con opzioni
     * @param nomeStampante
     * @param params
     */
    //Attivami la stampa passando anche la stampante e i parametri opzionali
    public boolean print(String nomeStampante, String params)
    {
        Logger.writeInfo("elcoApplet print - start - con Parametri : "+nomeStampante+" - "+params);
        // A new printer is built on the current pdfDoc at every call.
        pdfPrinter = AccessController.doPrivileged(new PdfPrinterFactory(pdfDoc));
        Logger.writeDebug("elcoApplet print - inizializzato PdfPrinter con document");
		//***** STAMPA  *****************************
        try{
            // A printer that cannot be set is only logged; printing goes on with the printer
            // already selected.
            AccessController.doPrivileged(new PdfPrinterSetPrinter(pdfPrinter, nomeStampante));
            Logger.writeDebug("elcoApplet print - setto stampante : "+nomeStampante);
        }catch(Exception e){
            Logger.writeError("elcoApplet print - errore set stampante: "+e.getMessage());
        }
        if((params!=null) && (!params.equals("")))
        {
            Logger.writeDebug("elcoApplet print - aggiungo parametri");
            try{
                AccessController.doPrivileged(new PdfPrinterCallMethods(pdfPrinter,params));
            }catch(Exception e){
                Logger.writeError("elcoApplet print - errore aggiunta parametri: "+e.getMessage());
            }
        }

        try{
            // params is read a second time here, for range and copies; an empty params counts as
            // "{}".
            JSONObject o = new JSONObject((params!=null) && (!params.equals("")) ? params : "{}");
            String range=null;
            try{
                range=o.getString("range");
            }catch(Exception e){}
            try{
                // Without "copies" the previous nCopie stays, so the count carries over between
                // calls.
                nCopie=o.getInt("copies");
            }catch(Exception e){}
            // The default range covers the whole document; for example, 12 pages gives "1-12".
            if (range==null)
                range= "1-"+pdfDoc.getPageCount();
            Logger.writeDebug("elcoApplet print - range stampa:"+range);
            AccessController.doPrivileged(new PdfPrinterPrint(pdfPrinter,range,nCopie));
            Logger.writeInfo("elcoApplet print - Fine");
            return true;
        }catch(Exception e){
            Logger.writeError("elcoApplet - print - Error: "+e.getMessage());
            e.printStackTrace();
            return false;
        }
        finally
        {
            try
            {
                // The printer document is closed and the field cleared on every exit, success or
                // failure.
                pdfPrinter.closeDocument();
                pdfPrinter = null;
            }
            catch(Exception e)
            {
                Logger.writeError("elcoApplet - print - pdfPrinter.closeDocument() - Error: " +e.getMessage());
            }
        }
    }

    /****************************************************************************************************
     * PDF Viewer Stuff - metodi per la visualizzazione del PDFViewer
     ****************************************************************************************************/

    /**
     * Ruota il documento con PdfViewer
     * @param parameter
     * Ruota il PDF analogamente a Javascript
     */
    public void Ruota(int angle)
    {
        try
        {
            Logger.writeInfo("elcoApplet - Ruota - Start ");
            // The angle adds to the current one: 90 followed by 90 gives 180.
            pdfViewer.setRotationAngle(pdfViewer.getRotationAngle() + angle);
            Logger.writeInfo("elcoApplet - Ruota - End ");
        }
        catch(Exception ex)
        {
            Logger.writeError("elcoApplet - Ruota - Error: " +ex.getMessage());
        }
    }

    /**
     * Cambia zoom del pdfViewer
     * @param value Double
     */
    public void setZoom(Double zoom)
    {
        try
        {
            Logger.writeInfo("elcoApplet - setZoom - Start  parametro:" + zoom);
            pdfViewer.setZoom(zoom);
            Logger.writeInfo("elcoApplet - setZoom - End ");
        }
        catch(Exception ex)
        {
            Logger.writeError("elcoApplet - setZoom - " +ex.getMessage());
        }
    }

    public void ZoomIn(Double parametro)
    {
        try
        {
            Logger.writeInfo("elcoApplet ZoomIn Start Parametro " + parametro);
            // The change is relative to the current zoom; setZoom logs any error.
            setZoom(pdfViewer.getZoom()+parametro);
            Logger.writeInfo("elcoApplet ZoomIn Fine ");
        }catch (Exception ex)
        {
            Logger.writeError("elcoApplet - ZoomIn - " +ex.getMessage());
        }
    }

    public void ZoomOut(Double parametro)
    {
        try
        {
            Logger.writeInfo("elcoApplet ZoomOut Start Parametro " + parametro);
            setZoom(pdfViewer.getZoom()-parametro);
            Logger.writeInfo("elcoApplet ZoomOut Fine ");
        }catch (Exception ex)
        {
            Logger.writeError("elcoApplet - ZoomOut - " + ex.getMessage());
        }
    }

    /**
     * Metodo del PDFViewer
     */
    public void PageUp()
    {
        try
        {
            Logger.writeInfo("elcoApplet PageUp Start");
            int pagina = pdfViewer.getCurrentPage();
            pagina--;
            Logger.writeInfo("elcoApplet PageUp tentativo di andare a pagina " + pagina);
            // Going through setPagina means a move before the first page or past the last one is
            // ignored.
            setPagina(pagina);
            Logger.writeInfo("elcoApplet PageUp Fine ");
        }catch (Exception ex)
        {
            Logger.writeError("elcoApplet - PageUp - " +ex.getMessage());
        }
    }

    /**
     * Metodo del PDFViewer
     */
    public void PageDown()
    {
        try
        {
            Logger.writeInfo("elcoApplet PageDown Start");
            int pagina = pdfViewer.getCurrentPage();
            pagina++;
            Logger.writeInfo("elcoApplet PageDown tentativo di andare a pagina " + pagina);
            setPagina(pagina);
            Logger.writeInfo("elcoApplet PageDown Fine ");
        }catch (Exception ex)
        {
            Logger.writeError("elcoApplet - PageDown - Error: " +ex.getMessage());
        }
    }

    /**
     * Metodo del PDFViewer
     */
    public void setPagina(int pagina)
    {
        // Pages are 1-based; the accepted range is 1 to getPageCount.
        if (pagina<1)
        {
            Logger.writeInfo("elcoApplet setPagina Impossibile andare alla pagina 0");
            return;
        }
        if (pagina>pdfViewer.getPageCount())
        {
            Logger.writeInfo("elcoApplet setPagina Impossibile andare alla pagina " + pagina + " numero di pagine totali:" +pdfViewer.getPageCount());
            return;
        }
        try
        {
            Logger.writeInfo("elcoApplet setPagina Start Parametro null levo 10");
            pdfViewer.setCurrentPage(pagina);
            Logger.writeInfo("elcoApplet setPagina Fine ");
        }catch (Exception ex)
        {
            Logger.writeError("elcoApplet - setPagina - Error: " + ex.getMessage());
        }

    }

    /**
     * Metodo del PDFViewer
     */
    public void PrimaPagina()
    {
        try
        {
            pdfViewer.setCurrentPage(1);
        }catch (Exception ex)
        {
            Logger.writeError("elcoApplet - PrimaPagina - Error: " +ex.getMessage());
        }
    }
    public void UltimaPagina()
    {
        try
        {
            pdfViewer.setCurrentPage(pdfViewer.getPageCount());
        }catch (Exception ex)
        {
            Logger.writeError("elcoApplet - UltimaPagina - Error: " +ex.getMessage());
        }
    }
    public String getNPagine()
    {
        try
        {
            return String.valueOf(pdfViewer.getPageCount());
        }
        catch(Exception ex)
        {
            Logger.writeError("elcoApplet - getNPagine - " +ex.getMessage());
            // "0" is also returned when the viewer throws.
            return "0";
        }
    }

    /**
     * Carica  il documento con PdfViewer
     * @param arrBytesFile: bytes[] file pdf
     * Legge i byte ed inizializza pdfViewer e il document dell'applet.
     *
     * @param baDocument Pdf caricato a mano...
     */
    public void setMQPdf(byte[] baDocument)
    {
        Logger.writeInfo("elcoApplet Chiamato setMQPdf ");
        try
        {
            try{
                // Closing can fail when nothing is loaded, so the error is only logged.
                pdfViewer.closeDocument();
            }catch(Exception ex)
            {
                Logger.writeInfo("elcoApplet - setMQPdf - " +ex.getMessage());
            }
            Logger.writeDebug("elcoApplet setMQPdf Inizializzato setMQPdf");
            setDocumentBytes(baDocument);
            Logger.writeDebug("elcoApplet  setMQPdf settato il document size: "  + baDocument.length);
            // The viewer loads the applet's bytes. If setDocumentBytes failed, these are still the
            // previous document's bytes.
            pdfViewer.loadDocument(applet.getDocument());
            Logger.writeInfo("elcoApplet  setMQPdf Fine");
        }catch(Exception ex)
        {
            Logger.writeError("elcoApplet - setMQPdf - Error: " +ex.getMessage());
        }
    }

    /**
     * Legge i byte da PathFile.
     * @param pathFile
     */
    public void setSrcFromFile(String pathFile)
    {
        Logger.writeInfo("elcoApplet.setSrcFromFile: pathFile "+pathFile);
        FileInputStream fc = null;
        try
        {
            //Chiudo il documento e distruggo la visualizzazione se presente;
            try
            {
                // Everything is cleared before reading, so a failed read leaves no document
                // loaded.
                pdfViewer.closeDocument();
                pdfViewer.dispose();
                nullDocument();
            }catch(Exception ex)
            {
                Logger.writeInfo("elcoApplet.setSrcFromFile: closeDocument - " +ex.getMessage());
            }

			//read file into bytes[]
            byte[] baDocument = AccessController.doPrivileged(new FileRead(pathFile));

            Logger.writeDebug("elcoApplet.setSrcFromFile: FileRead done");
            setDocumentBytes(baDocument);
            Logger.writeDebug("elcoApplet.setSrcFromFile: setDocumentBytes done");

            AccessController.doPrivileged(new PdfViewerLoadDocument(pdfViewer, applet.getDocument()));

            // Setting disableChangeHandler suppresses the page callback; the path is escaped
            // because it sits inside single quotes.
            if(!applet.getParameterBoolean("disableChangeHandler"))
                applet.CallJS("NS_FENIX_PRINT.documentChangeHandler('"+escapeJs(pathFile)+"')");
            Logger.writeInfo("elcoApplet.setSrcFromFile: end");
        }catch(Exception ex)
        {
            Logger.writeError("elcoApplet - setSrcFromFile - Error: " +ex.getMessage());
        }
        finally {
            try{
                fc.close();
            } catch (Exception e) {
                Logger.writeError(e.getMessage());
            }
        }
    }

    /**
     * Inizializza il document interno e quello di applet con un array di bytes.
     */
    public void setDocumentBytes(byte[] docBytes)
    {
        Logger.writeInfo("elcoApplet setDocument Start");
        try
        {
            //Se pdfElco aveva un documento lo chiudo
            if(pdfDoc!=null)
            {
                Logger.writeInfo("elcoApplet setDocument close");
                pdfDoc.close();
                pdfDoc = null;
            }

            // If load throws, pdfDoc is left as a new unloaded document and the applet keeps its
            // previous bytes.
            pdfDoc = new PdfDocument();
            pdfDoc.load(docBytes);
            //setto il byteDocument in applet
            applet.setDocument(docBytes);

        }catch(Exception e)
        {
            Logger.writeError("elcoApplet - setDocument - Error: " +e.getMessage());
        }
        Logger.writeInfo("elcoApplet setDocument Fine");
    }

    /**
     * Sostituisce il document interno con il PdfDocument passato, chiudendo il precedente.
     */
    public void setPdfDocument(PdfDocument pdfDocument)
    {
        Logger.writeInfo("ElcoPdfOne.setDocument PdfDocument - inizio");
        try
        {
            //Se pdfElco aveva un documento lo chiudo
            if(pdfDoc != null)
            {
                Logger.writeInfo("ElcoPdfOne.setDocument PdfDocument close");
                pdfDoc.close();
                pdfDoc = null;
            }
            // From here on this class owns the document and closes it when another one replaces
            // it. The applet's byte array is not updated.
            pdfDoc = pdfDocument;

        }catch(Exception e)
        {
            Logger.writeError("ElcoPdfOne.setDocument PdfDocument  - Error: " +e.getMessage());
        }
        Logger.writeInfo("elcoApplet.getDocument - fine");
    }

    /**
     * Setta il Document
     * @param arrByte: bytes[] file pdf
     */
    public void setDocument(byte arrByte[])
    {
    	// Same steps as setDocumentBytes.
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
			
			applet.setDocument(arrByte);
			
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
    		// Same as setPdfDocument; the parameter shadows the field, hence this.pdfDoc.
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
     * Ritorna un json dove status puo essere OK o KO
     */
    public String setSrcFromUrl(String srcPath)
    {
        Logger.writeInfo("elcoApplet - setSrcFromUrl con parametro: "+ srcPath);
        JSONObject jRet = new JSONObject();
        try
        {
            //Chiudo il documento e distruggo la visualizzazione se presente;
            try{
                // Clearing happens before the download, so a failure never leaves the old document
                // displayed.
                pdfViewer.closeDocument();
                pdfViewer.dispose();
                nullDocument();
            }catch(Exception ex)
            {
                Logger.writeInfo("elcoApplet - setSrcFromUrl - " +ex.getMessage());
            }

            byte[] baDoc = AccessController.doPrivileged(new GetArrayBytesFromUrl(srcPath));
            RetrieveSignInfo rsi = new RetrieveSignInfo();
            baDoc = rsi.getOriginalByte(baDoc);
            //A questo punto ho il file. Lo metto nel document
            setDocumentBytes(baDoc);
            Logger.writeDebug("elcoApplet  setSrcFromUrl settato il document");

            //Quindi lo metto sul viewer
            AccessController.doPrivileged(new PdfViewerLoadDocument(pdfViewer, applet.getDocument()));

            if(!applet.getParameterBoolean("disableChangeHandler"))
                applet.CallJS("NS_FENIX_PRINT.documentChangeHandler('"+escapeJs(srcPath)+"')");

            Logger.writeInfo("elcoApplet  setSrcFromUrl Fine");
            jRet.put("status","OK");
            // On success, message echoes srcPath; on failure, it holds the exception message.
            jRet.put("message", srcPath);
        }catch(Exception ex)
        {
            // A failure clears both copies, so nothing half-loaded remains.
            nullDocument();
            jRet.put("status", "KO");
            jRet.put("message",ex.getMessage());
            Logger.writeError("elcoApplet - setSrcFromUrl - Error: " + ex.getMessage());
        }
        return jRet.toString();
    }

	/**
	 * Setta il documento utilizzando un DataUrl
	 * Ritorna un json dove status puo essere OK o KO
	 * @param dataUrl String data url
	 * @return esito in JSON
	 */
    public String setSrcFromDataUrl(String srcPath)
    {
        Logger.writeInfo("elcoApplet - setSrcFromDataUrl - inizio");
        JSONObject jRet = new JSONObject();
        final String delimeterMARKER = ";base64,";

        //1. separo le informazioni sullo stream dalla conversione
		//cerca separatore tra mime-type e dati
        int idxMARKER = srcPath.indexOf(delimeterMARKER);
        int markerLngt = delimeterMARKER.length();
        // Without ";base64," the first comma is the separator. "data:application/pdf;base64,JVBE"
        // gives mime "application/pdf" and data "JVBE". The first five characters are skipped as
        // "data:" without a check. A string with neither marker nor comma throws before the try,
        // so no KO result is returned.
        if (idxMARKER < 0) {
            idxMARKER = srcPath.indexOf(",");
            markerLngt = 1;
        }

		//recupera mime-type
        String mime = srcPath.substring("data:".length(), idxMARKER);
        Logger.writeInfo("elcoApplet - setSrcFromDataUrl - mime-type: "+ mime);
		//recupera i dati
        String strData = srcPath.substring(idxMARKER + markerLngt);

        //Decodifico l'array di byte in base64
        try{
            try {
                pdfViewer.closeDocument();
                pdfViewer.dispose();
                nullDocument();
            } catch (Exception ex) {
                Logger.writeInfo("elcoApplet - setSrcFromUrl - " + ex.getMessage());
            }

			//verifica se il mime-type è application/pdf
            if ("application/pdf".equalsIgnoreCase(mime))
            {
                //Trasformo l'array di byte in applet
                byte[] baDocument = AccessController.doPrivileged(new Base64Decode(strData));

                //A questo punto ho il file. Lo metto nel document
                setDocumentBytes(baDocument);

                //Quindi lo metto sul viewer
                AccessController.doPrivileged(new PdfViewerLoadDocument(pdfViewer, applet.getDocument()));

                // The change handler receives the mime type, not a path.
                if(!applet.getParameterBoolean("disableChangeHandler"))
                    applet.CallJS("NS_FENIX_PRINT.documentChangeHandler('"+escapeJs(mime)+"')");

            } else {
                //Costruisco il PdfDocument dai dati
                PdfDocument pd = AccessController.doPrivileged(new PdfDocumentFromDataUrl(strData));
                // Other mime types replace only pdfDoc; the viewer and the applet bytes stay empty
                // after the clearing above.
                setPdfDocument(pd);
            }

            Logger.writeInfo("elcoApplet  setSrcFromUrl Fine");
            jRet.put("status", "OK");
            jRet.put("message", "caricato " + mime);
        }catch(Exception ex)
        {
            nullDocument();
            jRet.put("status", "KO");
            jRet.put("message",ex.getMessage());
            Logger.writeError("elcoApplet - setSrcFromDataUrl - " + ex.getMessage());
        }
        Logger.writeInfo("elcoApplet - setSrcFromDataUrl - fine");
        return jRet.toString();
    }

    /**
     * Ritorna in plain text il documento visualizzato
     */
    public String getPlainText()
    {
        Logger.writeInfo("elcoApplet - getPlainText - inizio");
        try
        {
            // On failure the exception message is returned in place of the text, so callers cannot
            // tell the two apart.
            return AccessController.doPrivileged(new PdfViewerGetPlainText(pdfViewer));
        }catch(PrivilegedActionException ex)
        {
            Logger.writeError("elcoApplet - getPlainText - " + ex.getMessage());
            return ex.getMessage();
        }
    }

    /**
     * Passando il numero di pagina voluto
     * Ritorna in stringa base64 una immagine della pagina nel formato indicato,
     * oppure null in caso di errore
     */
    public String getPDFPageToImageBase64(int nPagina, int X, double rovesciamentoPerY, int altezzaPerX, String format)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // ImageIO.write returns false without throwing when no writer matches format, so that
            // case does not reach the null return.
            ImageIO.write(pdfDoc.getPageAsBufferedImage(nPagina, X, rovesciamentoPerY, altezzaPerX), format, baos);
            return Base64.Encode(baos.toByteArray());
        }
        catch(Exception ex){
            Logger.writeError("elcoApplet - getPDFPage - Error: "+ ex.getMessage());
            return null;
        }
        finally{
            try {
                baos.close();
            } catch (IOException ex) {
                //@@TODO loggare
            }
        }
    }

	/**
	 * Distruggi componenti
	 */
    public void destroy()
    {
        // This only detaches the viewer; the documents stay open.
        applet.remove(pdfViewer);
    }
    /**
     * Richiede la visualizzazione della finestra di stampa
     * @param showDialog
     */
    public static void showPdfPrintDialog(boolean showDialog, PdfPrinter pdfP) throws PdfException
    {
        // A transparent window is the owner of the print dialog and is disposed in finally on
        // every path.
        Window w = AlwaysTop.createTransparentWin();
        try
        {
            // showPrintDialog is called through the Frame or the Dialog overload, matching the
            // window's runtime type.
            if (w instanceof Frame) {
                pdfP.showPrintDialog((Frame) w, showDialog);
            } else {
                pdfP.showPrintDialog((Dialog) w, showDialog);
            }
            AlwaysTop.disposeTransparentWin(w);
        }catch(IllegalArgumentException ex){}
        finally { AlwaysTop.disposeTransparentWin(w); }
    }

    public PdfPrinter getPdfPrinter()
    {
        // Each call builds a new printer on the current pdfDoc.
        return AccessController.doPrivileged(new PdfPrinterFactory(pdfDoc));
    }

    public String getInfoSettingPagePrinter(){
        PdfPrinter p = getPdfPrinter();
        JSONObject result = new JSONObject();
        JSONObject settings = new JSONObject();
        Field[] fields = PdfPageSize.class.getDeclaredFields();
        //pageSizes
        JSONArray pageSizes = new JSONArray();
        //margins
        double[] arrayMargins = p.getPageMargins();

        JSONObject ranges =new JSONObject();

        JSONObject handling =new JSONObject();

        JSONObject margins = new JSONObject();

        // Every declared field except the last is read as a page size constant; getInt ignores its
        // argument for static fields.
        for(int i = 0; i < fields.length -1; i++){
            JSONObject page = new JSONObject();
            PdfPage pp = null;

            String dimX="";
            String dimY="";
            try{
                pp= new PdfPage(fields[i].getInt(PdfPageSize.class));
                // Formatting uses the default locale, so 595.275 prints as "595.28", or as
                // "595,28" under a decimal-comma locale.
                dimX=String.format("%.2f",pp.getWidth());
                dimY=String.format("%.2f",pp.getHeight());
                }
            catch (IllegalAccessException ex){}
            // An entry is added even when reading the field fails, possibly with no keys.
            try{
                page.put("value", fields[i].getInt(PdfPageSize.class));
                page.put("text",fields[i].getName());
                page.put("data-x",dimX);
                page.put("data-y", dimY);
            }
            catch(IllegalAccessException ex){}
            pageSizes.put(page);
        }

        // The margins arrive as left, top, right and bottom, at indices 0 to 3.
        margins.put("left",String.format("%.2f",arrayMargins[0]));
        margins.put("top",String.format("%.2f",arrayMargins[1]));
        margins.put("right",String.format("%.2f",arrayMargins[2]));
        margins.put("bottom",String.format("%.2f",arrayMargins[3]));

        settings.put("printersName",p.getAvailablePrinterNames());
        settings.put("printerDefault",p.getDefaultPrinterName());
        settings.put("mediaTrayDefault",6);
        settings.put("unitDefault", "P");
        settings.put("pageSizes",pageSizes);
        settings.put("pageSizeDefault",2);
        settings.put("margins",margins);
        settings.put("orientation",p.getOrientation());
        settings.put("printToFile",p.isPrintToFile());

        //ranges
        ranges.put("type", 0);
        ranges.put("pages",p.getPageRange());
        ranges.put("subsetDefault",p.getSubset());
        ranges.put("reverse",p.isReverse());

        //handling
        handling.put("copies", p.getCopies());
        handling.put("sides",Sides.ONE_SIDED.getValue());
        handling.put("scale",0);
        handling.put("autorotate_center",p.isAutoRotateandCenter());

        result.put("settings",settings);
        result.put("ranges",ranges);
        result.put("handlings",handling);

        return result.toString();
    }

	/**
	 * Protegge backslash e apici per l'uso in una stringa JavaScript
	 */
    // Rende il valore sicuro dentro una stringa JavaScript tra apici singoli
	// Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value)
    {
        // null returns null, which string concatenation turns into the text null.
        if (value == null)
            return null;
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again: a'b becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }
}
