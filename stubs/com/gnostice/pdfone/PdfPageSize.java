/* Stand-in for Gnostice PDFOne's PdfPageSize (see PDFOne.java): page size codes; the last one is not a paper size. */
package com.gnostice.pdfone;

public class PdfPageSize {
	public static final int A3 = 1;
	public static final int A4 = 2;
	public static final int A5 = 3;
	public static final int B4 = 4;
	public static final int B5 = 5;
	public static final int LETTER = 6;
	public static final int LEGAL = 7;
	public static final int EXECUTIVE = 8;
	public static final int CUSTOM = 9;

	/** width and height in points */
	static float[] points(int size) {
		switch (size) {
		case A3: return new float[] { 841.89f, 1190.55f };
		case A5: return new float[] { 419.53f, 595.28f };
		case B4: return new float[] { 708.66f, 1000.63f };
		case B5: return new float[] { 498.9f, 708.66f };
		case LETTER: return new float[] { 612f, 792f };
		case LEGAL: return new float[] { 612f, 1008f };
		case EXECUTIVE: return new float[] { 522f, 756f };
		default: return new float[] { 595.28f, 841.89f };
		}
	}
}
