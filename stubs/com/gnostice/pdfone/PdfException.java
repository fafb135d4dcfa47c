/* Stand-in for Gnostice PDFOne's PdfException (see PDFOne.java). */
package com.gnostice.pdfone;

public class PdfException extends Exception {
	public PdfException(String message, Throwable cause) {
		super(message, cause);
	}
}
