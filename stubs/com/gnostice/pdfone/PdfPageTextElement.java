/* Stand-in for Gnostice PDFOne's PdfPageTextElement (see PDFOne.java): a run of text and its position. */
package com.gnostice.pdfone;

public class PdfPageTextElement extends PdfPageElement {
	private final String text;
	private final double x, y;

	PdfPageTextElement(String text, double x, double y) {
		this.text = text;
		this.x = x;
		this.y = y;
	}

	public int getElementType() {
		return 1;
	}

	public String getText() {
		return text;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
}
