/*
 * Selects the printer, and optionally its media tray, on a PdfPrinter inside a privileged action.
 * The constructor splits a "printer<TAB>tray" spec. run() falls back to the default printer when
 * no name was given, applies the tray, then sets the printer. It returns the name actually chosen.
 */
package it.zalderix.applet.privileged;

import com.gnostice.pdfone.PdfPrinter;

import it.zalderix.applet.stampa.ElcoTrayUtils;

import java.security.PrivilegedExceptionAction;

import javax.print.attribute.standard.MediaTray;

/**
 * Classe deputata a "nascondere" l'istanza dell'oggetto jar pdfone per conto di codice privilegiato
 */
public class PdfPrinterSetPrinter implements PrivilegedExceptionAction<String> {

	private PdfPrinter pdfPrinter;
	private String Stampante;
	private String mediatray;
	
	public PdfPrinterSetPrinter(PdfPrinter pdfPrinter, String Stampante) {
		this.pdfPrinter = pdfPrinter;

		// Null or empty means the default printer with no tray; otherwise the first tab splits the
		// spec, e.g. "HP\tTray 2" gives printer "HP" and tray "Tray 2".
		if (Stampante == null || Stampante.equals("")) {
			this.Stampante = null;
			this.mediatray = null;
		}else if (Stampante.contains("\t")) {
			this.Stampante = Stampante.substring(0, Stampante.indexOf("\t"));
			this.mediatray = Stampante.substring(Stampante.indexOf("\t") + 1);
		} else {
			this.Stampante = Stampante;
			this.mediatray = null;
		}
		
	}

	@Override
	public String run() throws Exception {
		MediaTray mediaTray = null;
		
		// The default name is resolved here at run time, not in the constructor.
		if (this.Stampante == null) {
			this.Stampante = pdfPrinter.getDefaultPrinterName();
		}
		
		
		// A tray is set only when the spec carried a tab, and it is looked up against the already
		// resolved printer name.
		if (this.mediatray != null) {
			mediaTray = ElcoTrayUtils.getMediaTray(Stampante, mediatray);			
			pdfPrinter.setPrintMediaTray(mediaTray);
		}
			
		pdfPrinter.setSelectedPrinterName(this.Stampante);
		
		return this.Stampante;
	}

}
