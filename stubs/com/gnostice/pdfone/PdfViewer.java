/* Stand-in for Gnostice PDFOne's PdfViewer (see PDFOne.java): a Swing component that draws the current page with PDFBox. */
package com.gnostice.pdfone;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JPanel;

import org.apache.pdfbox.rendering.PDFRenderer;

public class PdfViewer extends JPanel {
	private static final long serialVersionUID = 1L;
	private PdfDocument document;
	private int currentPage = 1;
	private double zoom = 100;
	private int rotation = 0;

	public void loadDocument(byte[] bytes) throws PdfException {
		PdfDocument doc = new PdfDocument();
		doc.load(bytes);
		setDocument(doc);
	}

	public void setDocument(PdfDocument document) {
		this.document = document;
		currentPage = 1;
		refresh();
	}

	public PdfDocument getDocument() {
		return document;
	}

	public void closeDocument() throws IOException {
		if (document != null)
			document.close();
		document = null;
		refresh();
	}

	public void dispose() {
		document = null;
		refresh();
	}

	public void refresh() {
		repaint();
	}

	public int getPageCount() {
		return document == null ? 0 : document.getPageCount();
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int page) throws PdfException {
		if (page < 1 || page > getPageCount())
			throw new PdfException("Pagina " + page + " non presente", null);
		currentPage = page;
		refresh();
	}

	public double getZoom() {
		return zoom;
	}

	/** zoom in percent */
	public void setZoom(double zoom) {
		this.zoom = zoom;
		refresh();
	}

	public int getRotationAngle() {
		return rotation;
	}

	public void setRotationAngle(int angle) {
		rotation = ((angle % 360) + 360) % 360;
		refresh();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (document == null || getPageCount() == 0)
			return;
		try {
			BufferedImage page = new PDFRenderer(document.pd).renderImage(currentPage - 1, (float) (zoom / 100));
			Graphics2D g2 = (Graphics2D) g.create();
			g2.translate(getWidth() / 2, getHeight() / 2);
			g2.rotate(Math.toRadians(rotation));
			g2.drawImage(page, -page.getWidth() / 2, -page.getHeight() / 2, null);
			g2.dispose();
		} catch (IOException e) {
			g.drawString(e.getMessage(), 10, 20);
		}
	}
}
