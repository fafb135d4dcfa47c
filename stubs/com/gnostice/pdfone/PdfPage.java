/* Stand-in for Gnostice PDFOne's PdfPage (see PDFOne.java): a new page and the images drawn on it. */
package com.gnostice.pdfone;

import java.util.ArrayList;
import java.util.List;

public class PdfPage {
	final double width, height;
	final List<Object[]> images = new ArrayList<Object[]>();

	public PdfPage() {
		this(PdfPageSize.A4);
	}

	public PdfPage(int pageSize) {
		this(PdfPageSize.points(pageSize)[0], PdfPageSize.points(pageSize)[1], 0);
	}

	/** @param unit 0: points */
	public PdfPage(double width, double height, int unit) {
		this.width = width;
		this.height = height;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	/** draws the image with its top left corner at x, y (points from the top left of the page) */
	public void drawImage(PdfImage image, double x, double y) {
		images.add(new Object[] { image, x, y });
	}
}
