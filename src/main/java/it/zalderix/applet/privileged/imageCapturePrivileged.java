/*
 * Runs an image capture inside a privileged action and hands the result to the page as JavaScript
 * calls. setPartImage and addImage are names of page functions: the base64 image goes to the first
 * in pieces, then the second is called once with no arguments. run returns true after cap.init()
 * returns, or null if an Exception is thrown.
 */
package it.zalderix.applet.privileged;

import it.zalderix.applet.base.Logger;
import it.zalderix.applet.elcoApplet;
import it.zalderix.applet.image.capture;
import it.zalderix.applet.image.event.EventCapture;

import java.security.PrivilegedAction;

public class imageCapturePrivileged implements PrivilegedAction {

	final String setPartImage; 
	final String addImage; 
	private String maxWidth;
	private String maxHeight;
	elcoApplet eA;	
	
	public imageCapturePrivileged(String setPartImage,String addImage,String maxWidth,String maxHeight,elcoApplet eA) {	
		this.setPartImage = setPartImage;
		this.addImage = addImage;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.eA = eA;
	}

	@Override
	public Object run() {
		try {	
			
			Logger.writeInfo("elcoApplet - imageCapturePrivileged - Start; ");
			capture cap = new capture();
			cap.setMaxSize(this.maxWidth, this.maxHeight);
			
			cap.setEventManager(new EventCapture() {				
				// A cancel sends nothing to the page.
				@Override
				public void cancelByUser() {
				}
				
				@Override
				public void capturedImage(String base64String) {		
				
					Logger.writeDebug("elcoApplet - imageCapturePrivileged - base64 length: "+base64String.length());			
					
					// send the image to the page in chunks of 3000 characters
					String[] imagePartialArray = base64String.split("(?<=\\G.{3000})");
					
					for (int i = 0; i < imagePartialArray.length; i++)
						eA.CallJS( setPartImage+"('"+imagePartialArray[i].replaceAll("\n", "").replaceAll("\r", "")+"');");

					eA.CallJS( addImage+"();");
		
				}
			});

			cap.init();
			
			Logger.writeInfo("elcoApplet - imageCapturePrivileged - End; ");
			
			return true;
			
		} catch (Exception e){
			Logger.writeError("elcoApplet - imageCapturePrivileged - Error: "+e.getMessage());
		}
		return null;
		
	}

}
