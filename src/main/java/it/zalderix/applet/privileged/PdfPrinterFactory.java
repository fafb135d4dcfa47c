package it.zalderix.applet.privileged;

import com.gnostice.pdfone.PdfDocument;
import com.gnostice.pdfone.PdfPrinter;

import java.security.PrivilegedAction;

public class PdfPrinterFactory implements PrivilegedAction<PdfPrinter> {
	
	private PdfDocument documento = null;
	
	/**
	 * Costruttore classe PdfPrinterFactory 
	 * @param doc PdfDocument: Ogetto documento da utilizzare come riferimento per la stampa
	 */
	public PdfPrinterFactory(PdfDocument doc) {
		this.documento = doc;
	}
	
	@Override
	public PdfPrinter run() {
		// A printer with no document attached is returned when the document is null.
		PdfPrinter prtr = new PdfPrinter();
		if (this.documento != null) {
			prtr.setDocument(this.documento);
		}
        
		return prtr;
	}

}
