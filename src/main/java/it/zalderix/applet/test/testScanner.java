package it.zalderix.applet.test;

import com.asprise.util.jtwain.Source;
import com.asprise.util.jtwain.SourceManager;
import com.gnostice.pdfone.PdfDocument;
import com.gnostice.pdfone.PdfImage;
import com.gnostice.pdfone.PdfPage;

import it.zalderix.applet.base.Logger;
import it.zalderix.applet.elcoApplet;

import java.io.File;

public class testScanner {

	public static void main(String[] args) {
		// Runs the applet's own scan before the interactive TWAIN session below.
		new elcoApplet().scan("WIA-HP Scanjet G3110", "", "", "http://203.0.113.10/Upload/saveAllegati.php", "6aede11e", "6661");
                    	   
		  Source source = null;
                    
		  // A cancelled selection returns from inside this try, so the finally still runs, with
		  // source null.
		  try {
		     /* Let the user select the source, UI is shown */
                    source = SourceManager.instance().selectSourceUI();
		     if (source == null) // selezione annullata dall'utente
		    	 return;
		     /* Print the name of the source */
		     System.out.println(source.getSourceName());
		     /* Open the source */
		     source.open();
		     /* Enable Auto Scan */
		     source.setAutoScan(true);
		     /* Enable Auto Feeding */
		     source.setAutoFeed(true);
		     /* Disable UI of the source */
		     source.setUIEnabled(false);
		     /* Set the author */
		     source.setAuthor("ExampleCorp");
		     /* Print the resolution */
		     System.out.println("X Res: " + source.getCurrentXResolution());
		     System.out.println("Y Res: " + source.getCurrentYResolution());
		     /* Disable the image compression */
		     source.setCompression(0);
		     /* Set the resolution to 100x100 dpi */
		     source.setXResolution(100);
		     source.setYResolution(100);
		     
		     PdfDocument pdf = new PdfDocument();
		     pdf.setCompressionLevel(2);
		     
		     // do-while: at least one image is acquired, and the loop goes on while the source
		     // reports more.
		     do{
		     	/*Get a single image*/
			 	PdfImage myImage = PdfImage.create(source.acquireImageAsBufferedImage());
			 	// Each scan is stretched to 600 by 800 whatever its own size, then drawn at the
			 	// page origin.
			 	myImage.setWidth(600);
			 	myImage.setHeight(800);
			 	PdfPage page = new PdfPage();
			 	page.drawImage(myImage, 0, 0);
			 	pdf.add(page);
				
		     }while(source.hasMoreImages());
		     pdf.save(new File("C:\\Users\\testuser\\Desktop\\f.pdf"));
		     System.out.println("Page: "+pdf.getPageCount());
			pdf.close();
			SourceManager.closeSourceManager();
                    
		  } catch (Exception e) {
		     Logger.writeError("elcoApplet - scanPrivileged - Error: " + e.getMessage());
		  } finally {
		     // Closes the source and the manager also after an error, and not only on the normal
		     // path.
		     if (source != null)
		    	 source.close();
		     SourceManager.closeSourceManager();
		  }
	
	}

}
