/*
 * Acquires images from a TWAIN scanner inside a privileged action and returns them as bytes,
 * either as a multi-page PDF or as a single image encoded with ImageIO. The constructor parses an
 * optional JSON settings string and defaults its "output" key to "pdf". run loads the native
 * library from dllPath and picks the named source, falling back to the default source. It
 * configures the source through CallMethods or with fixed values, then builds the output in
 * memory. The source manager is closed in a finally block whether run returns or throws.
 */
package it.zalderix.applet.privileged;

import com.asprise.util.jtwain.JTwainException;
import com.asprise.util.jtwain.Source;
import com.asprise.util.jtwain.SourceManager;
import com.gnostice.pdfone.PdfDocument;
import com.gnostice.pdfone.PdfException;
import com.gnostice.pdfone.PdfImage;
import com.gnostice.pdfone.PdfPage;

import it.zalderix.applet.base.CallMethods;
import it.zalderix.applet.base.Logger;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;

import org.json.JSONObject;

public class ScannerScan implements PrivilegedExceptionAction<byte[]> {

	private String Scanner;
	private String dllPath;
	private JSONObject methods;
	/**
	 * A null or blank methods string yields an empty settings object; otherwise the string must be
	 * valid JSON or the JSONObject constructor throws.
	 */
	public ScannerScan(String Scanner, String  dllPath, String methods) {
		this.Scanner = Scanner;
		this.dllPath = dllPath;
		if(methods==null || methods.trim().length()<=0)
			this.methods = new JSONObject();
		else 
			this.methods = new JSONObject(methods);
		
		// isNull is true both for a missing key and for an explicit JSON null, so either case ends
		// up as "pdf".
		if(this.methods.isNull("output"))
			this.methods.put("output","pdf");

	}
	
	

	public byte[] run() throws JTwainException, IOException, PdfException {
		PdfDocument document = null;
		try{
			// The library path is set before SourceManager.instance() is obtained, so the manager
			// is created with the library from dllPath.
			SourceManager.setLibraryPath(this.dllPath);
			SourceManager manager = SourceManager.instance(); 	
			Logger.writeDebug("ScannerScan - loaded library: "+ SourceManager.getLibraryPath());
			Source source = manager.selectSourceByName(this.Scanner);
			
			// A Scanner name that matches no source gives null here, and the default source is
			// used instead.
			if(source==null) {
				Logger.writeInfo("Sorgente non specificata, uso quella predefinita");
				source = manager.getDefaultSource();
			}
			
			source.open();
			Logger.writeDebug("ScannerScan - Selected scanner: "+source.getSourceName());	
			// When "methodsSource" is present, CallMethods applies it to the source and none of
			// the fixed settings below are used; otherwise the source scans and feeds
			// automatically, shows no driver UI and uses 150 dpi on both axes.
			if(!this.methods.isNull("methodsSource")){
				
				CallMethods.call(this.methods, "methodsSource",source);
			} else {
				source.setAutoScan(true);
				source.setAutoFeed(true);
				source.setUIEnabled(false);
				source.setAuthor("Elco");
				source.setCompression(0);
				source.setXResolution(150.0);
				source.setYResolution(150.0);
			}
			
		      
			ByteArrayOutputStream out;
			byte[] arrayByte = null ;
			String outputFormat;
			BufferedImage acquired = null;
			
			outputFormat = this.methods.getString("output");
			Logger.writeInfo("ScannerScan - Output Format: "+outputFormat);	
			
			// Matching ignores case, so "PDF" also selects this branch; any other value is treated
			// as an ImageIO format name.
			if("pdf".equalsIgnoreCase(outputFormat)){
				document = new PdfDocument();
				out = new ByteArrayOutputStream();
				// The do-while acquires at least one page even when the pending count is zero, and
				// stops once hasMoreImages reports false.
				do{
					Logger.writeDebug("ScannerScan - Number of pending image: "+ source.getNumberOfPendingImages());
					source.acquireImage();
					// The source writes each acquired image to a temporary file, which ImageIO
					// then reads back into a BufferedImage.
					acquired = ImageIO.read(source.saveLastAcquiredImageIntoTemporaryFile());
					Logger.writeDebug("ScannerScan - page acquired");
				
					PdfImage img = PdfImage.create(acquired);
					Logger.writeDebug("ScannerScan - page created");
		
					PdfPage page = new PdfPage(2);
					page.drawImage(img, 0.0, 0.0); 
	                
	                document.setCompressionLevel(9);     
	                document.add(page); 
					Logger.writeDebug("ScannerScan - page inserted");
				}while (source.hasMoreImages());
				
				// The document is saved only after every page has been added, and the PDF bytes
				// are taken from the in-memory stream.
				document.save(out);
				document.close();
				arrayByte = out.toByteArray();
			} else {

				source.acquireImage();
		        acquired = ImageIO.read(source.saveLastAcquiredImageIntoTemporaryFile());
				Iterator<ImageWriter> writers =  ImageIO.getImageWritersByFormatName(outputFormat);
				
				// An unknown format name such as "xyz" has no writer, so the JPEG writer is used;
				// "png" keeps the PNG writer.
				if (!writers.hasNext()){    
					writers =  ImageIO.getImageWritersByFormatName("jpg");
				}
				
				ImageWriter writer = writers.next();
				ImageWriteParam iwp = writer.getDefaultWriteParam();
				
				// Without "methodsImageWriteParam", quality 0.8 is requested; writers that reject
				// explicit compression throw, and their default parameters are used instead.
				if(this.methods.isNull("methodsImageWriteParam")){
					try {
					iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
					iwp.setCompressionQuality(0.8f);
					} catch (IllegalStateException | UnsupportedOperationException e) {
						// formato senza compressione impostabile: parametri di default del writer
						iwp = writer.getDefaultWriteParam();
					}
				} else { 
					CallMethods.call(this.methods, "methodsImageWriteParam", iwp);
				}
															 
				// The image is written with no thumbnails and no metadata.
				IIOImage iioImage = new IIOImage(acquired, null, null);				 
				
				out = new ByteArrayOutputStream();
				// The writer targets an image stream that wraps the in-memory buffer, and dispose
				// releases the writer once the single image is written.
				writer.setOutput(ImageIO.createImageOutputStream(out)) ;
				writer.write(null, iioImage, iwp);
				writer.dispose();
				arrayByte = out.toByteArray();	
			} 
			
			Logger.writeDebug("ScannerScan - scan End");
			
			source.close();
			
			Logger.writeInfo("elcoApplet - ScannerScan - file length: "+arrayByte.length);
	
			return arrayByte;
		}
		finally{
			// This runs after a normal return and after any exception thrown above.
			SourceManager.closeSourceManager();
			Logger.writeInfo("elcoApplet - closeSourceManager");
		}
	}
}
