/* Stand-in for Gnostice PDFOne's PdfPageCompositeElement (see PDFOne.java): elements grouped together. */
package com.gnostice.pdfone;

import java.util.List;

public class PdfPageCompositeElement extends PdfPageElement {
	private final List<PdfPageElement> elements;

	PdfPageCompositeElement(List<PdfPageElement> elements) {
		this.elements = elements;
	}

	public int getElementType() {
		return 16;
	}

	public List<PdfPageElement> getElements() {
		return elements;
	}
}
