/*
 * Prints the smart card ID that LoginCardListener reads with the signing config file, or the error
 * message.
 */
package it.zalderix.applet.test;

import it.zalderix.applet.smartCard.login.LoginCardListener;

public class testSmartCardId {

	public static void main(String[] args) {
		try{
			LoginCardListener l = new LoginCardListener();
			System.out.println(l.getSmartCardId("C:/firma.cfg", true));

		}catch (Exception e) {
			System.out.println("ERROR: " + e.getMessage());
		}
		
	}

}
