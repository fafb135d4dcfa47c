/*
 * Carries a SignInfo status code with its message; the wrapping constructor keeps the defaults
 * ERROR_CANT_VALIDATE_SIGN and the generic text.
 */
package it.zalderix.applet.firma;

/**
 * Eccezioni in caso di firma non valida
 *
 */
public class SignInfoException  extends Exception {

	private static final long serialVersionUID = 8323499462247167591L;

	public int status = SignInfo.ERROR_CANT_VALIDATE_SIGN;
	
	public String error = "Error can't validate sign";
	
	public SignInfoException( Exception exc ) {
		super( exc );
	}
	
	public SignInfoException( int status, String error ) {
		super( error );
		this.status = status;
		this.error  = error;
	}
	
}
