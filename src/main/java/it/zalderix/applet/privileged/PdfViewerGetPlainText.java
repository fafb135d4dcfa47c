/*
 * Pulls plain text from all pages of a PdfViewer's document as a privileged action, appending text
 * elements, top-level or inside composites, in library order and inferring line breaks from their
 * y position.
 */
package it.zalderix.applet.privileged;

import com.gnostice.pdfone.PdfDocument;
import com.gnostice.pdfone.PdfException;
import com.gnostice.pdfone.PdfPageCompositeElement;
import com.gnostice.pdfone.PdfPageElement;
import com.gnostice.pdfone.PdfPageTextElement;
import com.gnostice.pdfone.PdfViewer;

import it.zalderix.applet.base.Logger;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.List;

public class PdfViewerGetPlainText implements PrivilegedExceptionAction<String> {
	PdfViewer pdfv;
	public PdfViewerGetPlainText(PdfViewer pdfv) {
		super();
		this.pdfv = pdfv;
	}
	@Override
	public String run() throws Exception {
		PdfDocument pdfd = pdfv.getDocument();
		String plain_text = "";
		try {
			// 31: element type mask; 1 = text, 16 = composite
			List<PdfPageElement> ppe_list = pdfd.getPageElements("1-"+pdfd.getPageCount(),31);
			// Y of the last text appended; the next text continues the line with a space if its y
			// differs by less than 2, e.g. y 100 then 101.5 gives "A B", then y 120 starts a new
			// line.
			double current_y = 0;
			for(int i = 0; i < ppe_list.size() ; i++){
				PdfPageElement ppe = ppe_list.get(i);
				if(ppe.getElementType() == 1){
					PdfPageTextElement pte = (PdfPageTextElement) ppe;
					if(Math.abs(pte.getY()- current_y)<2)
						plain_text+=" "+pte.getText();
					else 
						plain_text+="\n"+pte.getText();
					current_y = pte.getY();
				}else if(ppe.getElementType() == 16){
					PdfPageCompositeElement pce = (PdfPageCompositeElement) ppe;
					List<PdfPageElement> pce_list  = pce.getElements();
					// Only direct text children are read; a composite nested inside a composite is
					// skipped.
					for(PdfPageElement ppi : pce_list){
						if(ppi.getElementType() == 1){
							PdfPageTextElement pte = (PdfPageTextElement) ppi;
							if(Math.abs(pte.getY()- current_y)<2)
								plain_text+=" "+pte.getText();
							else 
								plain_text+="\n"+pte.getText();
							current_y = pte.getY();
						}
					}
				}
			}
			// Trim drops the separator put before the first text; then runs of spaces become one.
			plain_text = plain_text.trim();
			plain_text = plain_text.replaceAll(" +", " ");
			
		} catch (PdfException e) {
			// Errors are logged and swallowed: the caller gets the text built so far, untrimmed,
			// or an empty string.
			Logger.writeError("PdfViewerGetPlainText - "+e.getMessage());
		} catch (IOException e) {
			Logger.writeError("PdfViewerGetPlainText - "+e.getMessage());
		}
		
		return plain_text;
	}
	

}
