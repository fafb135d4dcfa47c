/*
 * Turns Base64 image data into a one-page PDF. The image is decoded and read with ImageIO, then
 * drawn on a page sized to the image. That document is saved to memory and the bytes are loaded
 * into a fresh PdfDocument, which is returned.
 */
package it.zalderix.applet.privileged;

import com.gnostice.pdfone.PdfDocument;
import com.gnostice.pdfone.PdfImage;
import com.gnostice.pdfone.PdfPage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

import javax.imageio.ImageIO;

public class PdfDocumentFromDataUrl implements PrivilegedExceptionAction<PdfDocument> {
	
	private String b64input;

	public PdfDocumentFromDataUrl(String b64input) {
		this.b64input = b64input;
	}
	
	@Override
	public PdfDocument run() throws Exception {	
		PdfDocument docPdf = new PdfDocument();
		ByteArrayInputStream is = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		try {
			// Run through doPrivileged, so a decoding failure arrives wrapped in
			// PrivilegedActionException.
			byte[] decoded = AccessController.doPrivileged(new Base64Decode(this.b64input));
			is = new ByteArrayInputStream(decoded);
			
			// ImageIO.read returns null when no registered reader recognises the bytes.
			PdfImage img = PdfImage.create(ImageIO.read(is));
			// The page takes the image's own width and height, so the image fills it exactly from
			// origin 0,0.
			PdfPage pdfPage = new PdfPage(img.width(), img.height(), 0);
			pdfPage.drawImage(img, 0, 0);
			
			PdfDocument doc = new PdfDocument();
			// -- Aggiunta della pagina creata al documento 
			doc.add(pdfPage);
			
			// Salvataggio 
			doc.save(bos);
			// The intermediate document is closed once saved; only the reloaded copy leaves this
			// method.
			doc.close();
			doc = null;
			
			docPdf.load(bos.toByteArray());	
			
			

		} finally {
			// Close failures are ignored; this also absorbs the NullPointerException raised when
			// decoding failed before the input stream was created.
			try {
				is.close();
				is = null;
			} catch (Exception e) {
			}
			try {
				bos.close();
				bos = null;
			} catch (Exception e) {
			}
		}
		return docPdf;
	}

}
