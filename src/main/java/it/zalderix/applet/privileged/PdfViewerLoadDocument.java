/*
 * Loads PDF bytes into an existing PdfViewer as a privileged action and returns that same viewer;
 * loading errors propagate.
 */
package it.zalderix.applet.privileged;

import com.gnostice.pdfone.PdfViewer;

import java.security.PrivilegedExceptionAction;

public class PdfViewerLoadDocument implements PrivilegedExceptionAction<PdfViewer>{
	
	PdfViewer pdfv;
	byte[] doc;
	
	public PdfViewerLoadDocument(PdfViewer pdfv, byte[] doc) {
		this.pdfv = pdfv;
		this.doc = doc;
	}

	@Override
	public PdfViewer run() throws Exception {
		pdfv.loadDocument(doc);
		
		return pdfv;
	}

}
