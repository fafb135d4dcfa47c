/*
 * Loads a PDF fetched from a report URL into a PdfPrinter, selects a printer, the bottom tray and
 * a custom page dimension, prints the range 1-1, and shows the tray the printer then reports.
 */
package it.zalderix.applet.test;

import com.gnostice.pdfone.PdfPrinter;

import it.zalderix.applet.base.ByteArray;

import javax.print.attribute.standard.MediaTray;

public class testPrintInfo {

	public static void main(String[] args) {
		try{
			
			PdfPrinter printer = new PdfPrinter();
			printer.loadDocument(ByteArray.GetArrayBytesFromUrl("http://203.0.113.129:9314/crystal/?report=/usr/local/report/MMG/DEFAULT/FARMACI_HQ.RPT&promptpIdenTestata=0&init=pdf&promptpShowOriginale=1"));
			printer.setSelectedPrinterName("Brother HL-5380DN");

			 double[] m = {4.5, 6.4,6.4,6.4};
			 printer.setPrintMediaTray(MediaTray.BOTTOM);
			
			 printer.setPageSize(8);
			 
			 // This call replaces the value 8 set just before.
			 printer.setPageSize(2);
             printer.setCustomPageDimension(196, 152, 4) ;
			 
			printer.print("1-1", 1);
			MediaTray mt=printer.getPrintMediaTray();
			System.out.println(mt);
			
			
		} catch (Exception e) {
			System.out.println(e);
		}

	}

}
