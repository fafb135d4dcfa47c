/*
 * Signs a local PDF with signP7M and writes the resulting P7M bytes to a desktop file.
 */
package it.zalderix.applet.test;

import it.zalderix.applet.base.ByteArray;
import it.zalderix.applet.firma.signP7M;

import java.io.FileOutputStream;

public class testFirmaP7M {

	public static void main(String[] args) {
		try{
			
			String cfg = "C:/firma.cfg";
			String pin = "PIN_PLACEHOLDER";
			signP7M p7m = new signP7M();
			
			// init gets the config path and PIN and runs before sign; the signed bytes are read
			// only after sign.
			p7m.init(cfg, pin);
			p7m.sign(ByteArray.getByteArrayFromFile("C:\\Elenco_norme.pdf"));
			
			FileOutputStream fos = new FileOutputStream("C:\\Users\\testuser\\Desktop\\fee.p7m");
			try {
			fos.write(p7m.getSignedDocument());
			} finally {
			fos.close();
			}
			
		} catch (Exception e) {
			System.out.println("ERROR: " + e.getMessage());
		}
		
		
	}

}
