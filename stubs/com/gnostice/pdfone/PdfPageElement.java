/* Stand-in for Gnostice PDFOne's PdfPageElement (see PDFOne.java): an element of a page; type 1 is text, 16 composite. */
package com.gnostice.pdfone;

public abstract class PdfPageElement {
	public abstract int getElementType();
}
