/*
 * Shows a print dialog for a given PdfPrinter inside a privileged action, either the printer's
 * native dialog or the one from ElcoPdfOne, and returns the same printer instance.
 */
package it.zalderix.applet.privileged;

import com.gnostice.pdfone.PdfPrinter;

import it.zalderix.applet.stampa.ElcoPdfOne;

import java.security.PrivilegedExceptionAction;

/**
 * Classe deputata a "nascondere" l'istanza dell'oggetto jar pdfone per conto di codice privilegiato
 */
public class PdfPrinterShowPrintDialog implements PrivilegedExceptionAction<PdfPrinter> {

    private PdfPrinter pdfPrinter;
    /**
     * True selects showNativePrintDialog; false passes the printer to
     * ElcoPdfOne.showPdfPrintDialog with true as the first argument.
     */
    private boolean nativo;

    public PdfPrinterShowPrintDialog(PdfPrinter pdfPrinter, boolean nativo) {
        this.pdfPrinter = pdfPrinter;
        this.nativo = nativo;
    }

    @Override
    public PdfPrinter run() throws Exception {
        if (nativo) {
            pdfPrinter.showNativePrintDialog();
        } else {
            ElcoPdfOne.showPdfPrintDialog(true, pdfPrinter);
        }
        return pdfPrinter;
    }
}
