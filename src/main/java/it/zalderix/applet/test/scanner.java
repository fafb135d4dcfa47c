/*
 * Loads TWAIN scanner support through ElcoTwain from a DLL path written with a ${user.home}
 * placeholder, and prints the length of the scanner list it returns.
 */
package it.zalderix.applet.test;

import com.asprise.util.jtwain.JTwainException;

import it.zalderix.applet.scanner.ElcoTwain;

import java.security.PrivilegedActionException;

public class scanner {

	public static void main(String[] args) throws JTwainException, PrivilegedActionException {
		ElcoTwain twain = new ElcoTwain(null);
		System.out.println(twain.getScannerList("${user.home}/fenixMMG/AspriseJTwain.dll").length());
	}

}
