/*
 * Applies CallMethods.call with the given parameter string to a PdfPrinter inside a privileged
 * action; exceptions propagate, otherwise "OK" is returned.
 */
package it.zalderix.applet.privileged;

import com.gnostice.pdfone.PdfPrinter;

import it.zalderix.applet.base.CallMethods;

import java.security.PrivilegedExceptionAction;

public class PdfPrinterCallMethods implements PrivilegedExceptionAction<String> {
	
	PdfPrinter pdfPrinter;
	String param;

	public PdfPrinterCallMethods(PdfPrinter pdfPrinter, String param) {
		this.pdfPrinter = pdfPrinter;
		this.param = param;
	}
	
	@Override
	public String run() throws Exception {
		
		CallMethods.call(param, pdfPrinter);		

		return "OK";
	}

}
