/*
 * Stand-in for Gnostice PDFOne's PdfPrinter (see PDFOne.java): prints a PdfDocument through the
 * machine's Java print services (PDFBox's PDFPageable) and keeps the settings a page may set.
 */
package com.gnostice.pdfone;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.MediaTray;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PageRanges;

import org.apache.pdfbox.printing.PDFPageable;

public class PdfPrinter {
	private PdfDocument document;
	private boolean ownDocument = false;
	private String selectedPrinterName;
	private MediaTray mediaTray;
	/**
	 * From here down, pageSize, pageDimension, pageMargins, printToFile, pageRange, subset,
	 * reverse and autoRotateandCenter are only stored and read back: none of them reaches print or
	 * the dialogs, whereas PDFOne applies its printer settings to the job.
	 */
	private int pageSize = PdfPageSize.A4;
	private double[] pageDimension = null;
	private double[] pageMargins = { 0, 0, 0, 0 };
	private int orientation = 0;
	private boolean printToFile = false;
	private String pageRange = "";
	private int subset = 0;
	private boolean reverse = false;
	private int copies = 1;
	private boolean autoRotateandCenter = true;

	public void setDocument(PdfDocument document) {
		this.document = document;
	}

	public void loadDocument(byte[] bytes) throws PdfException {
		document = new PdfDocument();
		document.load(bytes);
		ownDocument = true;
	}

	public void closeDocument() throws java.io.IOException {
		if (ownDocument && document != null)
			document.close();
		document = null;
	}

	public String[] getAvailablePrinterNames() {
		PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
		String[] names = new String[services.length];
		for (int i = 0; i < services.length; i++)
			names[i] = services[i].getName();
		return names;
	}

	public String getDefaultPrinterName() {
		PrintService service = PrintServiceLookup.lookupDefaultPrintService();
		return service == null ? null : service.getName();
	}

	public void setSelectedPrinterName(String name) {
		selectedPrinterName = name;
	}

	public void setPrintMediaTray(MediaTray tray) {
		mediaTray = tray;
	}

	public MediaTray getPrintMediaTray() {
		return mediaTray;
	}

	/** prints the pages in range ("1-3") copies times on the selected printer (else the default one) */
	public void print(String range, int copies) throws PdfException {
		PrinterJob job = job();
		PrintRequestAttributeSet attributes = attributes(copies);
		List<Integer> pages = PdfDocument.pages(range, document.getPageCount());
		int[][] members = new int[pages.size()][];
		for (int i = 0; i < members.length; i++)
			members[i] = new int[] { pages.get(i), pages.get(i) };
		attributes.add(new PageRanges(members));
		try {
			job.print(attributes);
		} catch (PrinterException e) {
			throw new PdfException(e.getMessage(), e);
		}
	}

	public void showNativePrintDialog() throws PdfException {
		PrinterJob job = job();
		try {
			if (job.printDialog())
				job.print();
		} catch (PrinterException e) {
			throw new PdfException(e.getMessage(), e);
		}
	}

	public void showPrintDialog() throws PdfException {
		PrinterJob job = job();
		PrintRequestAttributeSet attributes = attributes(copies);
		try {
			if (job.printDialog(attributes))
				job.print(attributes);
		} catch (PrinterException e) {
			throw new PdfException(e.getMessage(), e);
		}
	}

	public void showPrintDialog(Frame owner, boolean print) throws PdfException {
		showPrintDialog();
	}

	public void showPrintDialog(Dialog owner, boolean print) throws PdfException {
		showPrintDialog();
	}

	private PrinterJob job() throws PdfException {
		if (document == null)
			throw new PdfException("Nessun documento da stampare", null);
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPageable(new PDFPageable(document.pd));
		try {
			if (selectedPrinterName != null) {
				PrintService chosen = null;
				for (PrintService s : PrintServiceLookup.lookupPrintServices(null, null))
					if (s.getName().equals(selectedPrinterName))
						chosen = s;
				if (chosen == null)
					throw new PdfException("Stampante non trovata: " + selectedPrinterName, null);
				job.setPrintService(chosen);
			}
		} catch (PrinterException e) {
			throw new PdfException(e.getMessage(), e);
		}
		return job;
	}

	private PrintRequestAttributeSet attributes(int copies) {
		PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
		attributes.add(new Copies(copies));
		if (mediaTray != null)
			attributes.add(mediaTray);
		if (orientation == 1)
			attributes.add(OrientationRequested.LANDSCAPE);
		return attributes;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setCustomPageDimension(double width, double height, int unit) {
		pageSize = PdfPageSize.CUSTOM;
		pageDimension = new double[] { width, height, unit };
	}

	public double[] getPageDimension() {
		return pageDimension != null ? pageDimension : new double[] { PdfPageSize.points(pageSize)[0], PdfPageSize.points(pageSize)[1], 0 };
	}

	public void setPageMargins(double[] margins, int unit) {
		pageMargins = margins;
	}

	public double[] getPageMargins() {
		return pageMargins;
	}

	public int getOrientation() {
		return orientation;
	}

	/** 0: portrait, 1: landscape */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public boolean isPrintToFile() {
		return printToFile;
	}

	public void setPrintToFile(boolean printToFile) {
		this.printToFile = printToFile;
	}

	public String getPageRange() {
		return pageRange;
	}

	public void setPageRange(String pageRange) {
		this.pageRange = pageRange;
	}

	public int getSubset() {
		return subset;
	}

	public void setSubset(int subset) {
		this.subset = subset;
	}

	public boolean isReverse() {
		return reverse;
	}

	public void setReverse(boolean reverse) {
		this.reverse = reverse;
	}

	public int getCopies() {
		return copies;
	}

	public void setCopies(int copies) {
		this.copies = copies;
	}

	public boolean isAutoRotateandCenter() {
		return autoRotateandCenter;
	}

	public void setAutoRotateandCenter(boolean autoRotateandCenter) {
		this.autoRotateandCenter = autoRotateandCenter;
	}
}
