package it.zalderix.applet.base;

/**
 * Codifica Base64 usata dall'applet per restituire i documenti alla pagina
 */
public class Base64 {

	/**
	 * Uses the standard RFC 4648 alphabet with '=' padding and no line breaks.
	 */
	public static String Encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
