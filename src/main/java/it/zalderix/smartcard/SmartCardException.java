package it.zalderix.smartcard;

/**
 * Errore nel dialogo con la smart card
 */
public class SmartCardException extends Exception {
	private static final long serialVersionUID = 1L;

	public SmartCardException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause, for example the CardException from javax.smartcardio.
	 */
	public SmartCardException(String message, Throwable cause) {
		super(message, cause);
	}
}
