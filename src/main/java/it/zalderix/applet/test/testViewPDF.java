/*
 * Pulls the original PDF out of a P7M file, saves a copy to disk and shows it in a PdfViewer
 * inside a window. getOriginalByte runs twice on the same bytes, once for the in-memory reader and
 * once for the saved copy. The static block activates the PDF library when the class loads, before
 * any of its objects are built.
 */
package it.zalderix.applet.test;

import com.gnostice.pdfone.PDFOne;
import com.gnostice.pdfone.PdfDocument;
import com.gnostice.pdfone.PdfReader;
import com.gnostice.pdfone.PdfViewer;

import it.zalderix.applet.base.ByteArray;
import it.zalderix.applet.firma.RetrieveSignInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.swing.JFrame;

public class testViewPDF {
	
	 static {
		PDFOne.activate("LICENSE_KEY_PLACEHOLDER","ACTIVATION_KEY_PLACEHOLDER");
		
	}

	public testViewPDF() {
		
		
	}

	public static void main(String[] args) {
		try{
			
				RetrieveSignInfo signInfo = new RetrieveSignInfo();
				byte[] file = ByteArray.getByteArrayFromFile("C:/3066722.p7m");
				
				PdfReader pr = PdfReader.memoryReader(signInfo.getOriginalByte(file));
				String fileName = "C:/AAA.pdf";
				
				OutputStream outputStream = null;
				outputStream = new FileOutputStream(new File(fileName));
				BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
				try {
				// Closing the buffered stream in finally also closes the file stream under it,
				// even if the write fails.
				bufferedOutputStream.write(signInfo.getOriginalByte(file));
				} finally {
				bufferedOutputStream.close();
				}
				// Create a PdfDocument object that will contain PDF data
				PdfDocument pd = new PdfDocument(pr);
				
				
				// Create a PdfViewer object that can display a PdfDocument object
				PdfViewer pv = new PdfViewer();
				
				// Associate the PdfDocument object with PdfViewer
				pv.setDocument(pd);
				
				// Ready; now render it
				pv.refresh();
				int pageCount = pv.getPageCount();
				
				JFrame frame = new JFrame("FrameDemo");
				// Closing the window ends the JVM.
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.getContentPane().add(pv);
				frame.setSize(1000, 800);
				frame.setVisible(true);
			
		}catch (Exception e) {
			System.out.println(e);
		}
	}

}
