/* Stand-in for Gnostice PDFOne's PdfDocument (see PDFOne.java): a PDF held by PDFBox. */
package com.gnostice.pdfone;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

public class PdfDocument {
	PDDocument pd = new PDDocument();
	private int compressionLevel = 0;

	public PdfDocument() {
	}

	public PdfDocument(PdfReader reader) throws PdfException {
		load(reader.bytes);
	}

	public void load(byte[] bytes) throws PdfException {
		try {
			PDDocument loaded = PDDocument.load(bytes);
			pd.close();
			pd = loaded;
		} catch (IOException e) {
			throw new PdfException("Documento PDF non valido: " + e.getMessage(), e);
		}
	}

	public int getPageCount() {
		return pd.getNumberOfPages();
	}

	/** 0: images kept lossless; 1-9: images stored as JPEG, the higher the smaller */
	public void setCompressionLevel(int level) {
		compressionLevel = level;
	}

	public void add(PdfPage page) throws IOException {
		PDPage p = new PDPage(new PDRectangle((float) page.width, (float) page.height));
		pd.addPage(p);
		PDPageContentStream cs = new PDPageContentStream(pd, p);
		for (Object[] drawn : page.images) {
			PdfImage img = (PdfImage) drawn[0];
			PDImageXObject xo = compressionLevel > 0 ? JPEGFactory.createFromImage(pd, img.image, 1f - compressionLevel / 20f)
					: LosslessFactory.createFromImage(pd, img.image);
			float x = ((Double) drawn[1]).floatValue(), y = ((Double) drawn[2]).floatValue();
			cs.drawImage(xo, x, (float) (page.height - y - img.height), (float) img.width, (float) img.height);
		}
		cs.close();
	}

	public void save(OutputStream out) throws IOException {
		pd.save(out);
	}

	public void save(File file) throws IOException {
		pd.save(file);
	}

	public void close() throws IOException {
		pd.close();
	}

	/**
	 * The page (from 1) as an image of the given width in pixels (0: 72 dpi),
	 * cut from x, y (pixels from the top left).
	 */
	public BufferedImage getPageAsBufferedImage(int page, int x, double y, int width) throws IOException {
		float scale = width > 0 ? width / pd.getPage(page - 1).getMediaBox().getWidth() : 1f;
		BufferedImage img = new PDFRenderer(pd).renderImage(page - 1, scale);
		return img.getSubimage(x, (int) y, img.getWidth() - x, img.getHeight() - (int) y);
	}

	/** The text runs of the pages in range ("1-3", "2,4"), with their positions; type 1 only is filled. */
	public List<PdfPageElement> getPageElements(String range, int types) throws IOException, PdfException {
		final List<PdfPageElement> elements = new ArrayList<PdfPageElement>();
		for (int page : pages(range, getPageCount())) {
			PDFTextStripper stripper = new PDFTextStripper() {
				@Override
				protected void writeString(String text, List<TextPosition> positions) {
					TextPosition first = positions.get(0);
					elements.add(new PdfPageTextElement(text, first.getXDirAdj(), first.getYDirAdj()));
				}
			};
			stripper.setSortByPosition(true);
			stripper.setStartPage(page);
			stripper.setEndPage(page);
			stripper.getText(pd);
		}
		return elements;
	}

	static List<Integer> pages(String range, int count) throws PdfException {
		List<Integer> pages = new ArrayList<Integer>();
		try {
			for (String part : range.split(",")) {
				String[] ends = part.trim().split("-");
				int from = Integer.parseInt(ends[0].trim());
				int to = ends.length > 1 ? Integer.parseInt(ends[1].trim()) : from;
				for (int p = from; p <= to; p++) {
					if (p < 1 || p > count)
						throw new PdfException("Pagina " + p + " fuori dal documento", null);
					pages.add(p);
				}
			}
		} catch (NumberFormatException e) {
			throw new PdfException("Intervallo di pagine non valido: " + range, e);
		}
		return pages;
	}
}
