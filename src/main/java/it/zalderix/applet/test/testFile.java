/*
 * Reads one local file through elcoApplet and prints its Base64 text followed by its MD5 value, so
 * both helpers run on the same input.
 */
package it.zalderix.applet.test;

import it.zalderix.applet.elcoApplet;

public class testFile {

	public static void main(String[] args) {
		try{
			String pathFile = "C:\\Users\\testuser\\Desktop\\fe.pdf";
			
			elcoApplet app = new elcoApplet();
			String base64 = app.getBase64fromFile(pathFile);
			
			System.out.println(base64);
			System.out.println(app.getMD5fromFile(pathFile));
		}catch (Exception e) {
			System.out.println(e);
		}
	}

}
