/*
 * Wraps a PC/SC CardTerminal to wait for card insertion or removal, report presence and open a
 * SmartCard. Connection failures are turned into SmartCardException.
 */
package it.zalderix.smartcard;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

/**
 * Lettore di smart card (PC/SC): attesa di inserimento e rimozione della carta, connessione
 */
public class Reader {
	private final CardTerminal terminal;

	public Reader(CardTerminal terminal) {
		this.terminal = terminal;
	}

	public String getName() {
		return terminal.getName();
	}

	/**
	 * A timeout of 0 means no limit, so the calling thread blocks until the event happens.
	 */
	public void WaitForSmartCardInserted() throws CardException {
		terminal.waitForCardPresent(0);
	}

	public void WaitForSmartCardRemoved() throws CardException {
		terminal.waitForCardAbsent(0);
	}

	public boolean isSmartCardPresent() throws CardException {
		return terminal.isCardPresent();
	}

	public SmartCard connect() throws SmartCardException {
		try {
			// The "*" protocol lets the terminal use any protocol the card offers.
			return new SmartCard(terminal, terminal.connect("*"));
		} catch (CardException e) {
			throw new SmartCardException("Connessione alla smart card fallita: " + e.getMessage(), e);
		}
	}
}
