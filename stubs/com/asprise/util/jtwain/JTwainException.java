/* Stand-in for Asprise JTwain's JTwainException (see SourceManager.java). */
package com.asprise.util.jtwain;

public class JTwainException extends Exception {
	public JTwainException(String message) {
		super(message);
	}
}
