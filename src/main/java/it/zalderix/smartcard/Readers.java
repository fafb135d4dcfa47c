package it.zalderix.smartcard;

import java.util.ArrayList;

/**
 * Elenco dei lettori di smart card
 */
public class Readers extends ArrayList<Reader> {
	/**
	 * Adds nothing to ArrayList. The version id is there because ArrayList is Serializable.
	 */
	private static final long serialVersionUID = 1L;
}
