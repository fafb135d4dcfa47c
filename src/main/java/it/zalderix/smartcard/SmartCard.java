package it.zalderix.smartcard;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Smart card connessa: scambio di APDU sul canale base e attesa della rimozione
 */
public class SmartCard {
	private final CardTerminal terminal;
	private final Card card;

	/**
	 * Package-private: only code in this package, such as Reader.connect, creates one.
	 */
	SmartCard(CardTerminal terminal, Card card) {
		this.terminal = terminal;
		this.card = card;
	}

	/**
	 * Invia un comando e restituisce la risposta; uno status diverso da 9000 e' un errore
	 */
	public byte[] transmit(int cla, int ins, int p1, int p2, byte[] data, int ne) throws SmartCardException {
		try {
			// With data, no Ne is sent. Without data, ne gives the expected length, and 256 asks
			// for the maximum of a short APDU.
			CommandAPDU cmd = data == null ? new CommandAPDU(cla, ins, p1, p2, ne) : new CommandAPDU(cla, ins, p1, p2, data);
			ResponseAPDU resp = card.getBasicChannel().transmit(cmd);
			// Any status other than 9000 throws, so callers only ever get data from successful
			// commands.
			if (resp.getSW() != 0x9000)
				throw new SmartCardException(String.format("Risposta della carta %04X", resp.getSW()));
			return resp.getData();
		} catch (CardException e) {
			throw new SmartCardException(e.getMessage(), e);
		}
	}

	/**
	 * Attende la rimozione della carta
	 * @return true quando la carta e' stata rimossa
	 */
	public boolean WaitForSmartCardRemoved() throws SmartCardException {
		try {
			try {
				return terminal.waitForCardAbsent(0);
			} finally {
				// Disconnects even when the wait fails. false leaves the card without a reset.
				// After this, transmit can no longer be used on this object.
				card.disconnect(false);
			}
		} catch (CardException e) {
			throw new SmartCardException(e.getMessage(), e);
		}
	}
}
