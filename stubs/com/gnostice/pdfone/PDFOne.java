/*
 * Stand-in for Gnostice PDFOne (com.gnostice.pdfone), which no registry serves.
 * Written from this program's callers; the PDF work is handed on to Apache PDFBox.
 * No licence key exists for it: activate() grants nothing and blocks nothing.
 */
package com.gnostice.pdfone;

public class PDFOne {
	public static void activate(String key, String company) {
	}
}
