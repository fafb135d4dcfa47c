/*
 * Starts an image capture and prints each captured image as Base64 through the listener, which is
 * registered before init; a cancel by the user is ignored.
 */
package it.zalderix.applet.test;

import it.zalderix.applet.image.capture;
import it.zalderix.applet.image.event.EventCapture;

public class testImageCapture {

	public static void main(String[] args) throws Exception {
		
		capture c = new capture();
		c.setEventManager(new EventCapture() {
			
			@Override
			public void capturedImage(String base64) {
				System.out.println("Base64:\n"+base64);
				
			}

			@Override
			public void cancelByUser() {
				
			}
		});
		c.init();
		
		

	}

}
