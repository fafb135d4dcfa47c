package it.zalderix.applet.privileged;

import com.gnostice.pdfone.PdfPrinter;

import java.security.PrivilegedExceptionAction;

/**
 * Classe deputata a "nascondere" l'istanza dell'oggetto jar pdfone per conto di codice privilegiato
 */
public class PdfPrinterPrint implements PrivilegedExceptionAction<String> {

	private PdfPrinter pdfPrinter;
	private String range;
	private int nCopie;	
	
	public PdfPrinterPrint(PdfPrinter pdfPrinter, String range, int nCopie) {
		this.pdfPrinter = pdfPrinter;
		this.range = range;
		this.nCopie = nCopie;
	}

	@Override
	public String run() throws Exception {
		
        // The page range and copy count are passed through unchanged.
        pdfPrinter.print(range, nCopie);

		return "OK";
		
	}

}
