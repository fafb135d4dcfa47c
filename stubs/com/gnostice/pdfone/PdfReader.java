/* Stand-in for Gnostice PDFOne's PdfReader (see PDFOne.java): the bytes of a PDF to open. */
package com.gnostice.pdfone;

public class PdfReader {
	final byte[] bytes;

	private PdfReader(byte[] bytes) {
		this.bytes = bytes;
	}

	public static PdfReader memoryReader(byte[] bytes) {
		return new PdfReader(bytes);
	}
}
