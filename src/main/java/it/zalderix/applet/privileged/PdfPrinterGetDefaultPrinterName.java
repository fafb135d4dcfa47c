package it.zalderix.applet.privileged;

import com.gnostice.pdfone.PdfPrinter;

import java.security.PrivilegedAction;

/**
 * Classe deputata a "nascondere" l'istanza dell'oggetto jar pdfone per conto di codice privilegiato
 */
public class PdfPrinterGetDefaultPrinterName implements PrivilegedAction<String> {

	@Override
	public String run() {
		
		// A new printer with no document is created on each call just to query the system.
		PdfPrinter prtr = new PdfPrinter();
		
		return prtr.getDefaultPrinterName();
	}

}
