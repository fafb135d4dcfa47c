/* Stand-in for Gnostice PDFOne's PdfImage (see PDFOne.java): an image with the size it is drawn at, in points. */
package com.gnostice.pdfone;

import java.awt.image.BufferedImage;

public class PdfImage {
	final BufferedImage image;
	double width, height;

	private PdfImage(BufferedImage image) {
		this.image = image;
		this.width = image.getWidth();
		this.height = image.getHeight();
	}

	public static PdfImage create(BufferedImage image) {
		return new PdfImage(image);
	}

	public double width() {
		return width;
	}

	public double height() {
		return height;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public void setHeight(double height) {
		this.height = height;
	}
}
