/*
 * Stand-in for a PC/SC smart-card reader with an Italian CNS card in it (javax.smartcardio), which this
 * machine does not have. A security provider with one virtual reader, "Elco Virtual Reader"; the card is
 * in the reader while the card file exists (system property elco.card, else ${java.io.tmpdir}/elco-card).
 * The card file holds the content of the CNS personal-data file (DF 1100, EF 1102): the card answers
 * SELECT and READ BINARY from it; an empty card file is a card that does not answer.
 * Switched on by the security properties file stubs/smartcard.security (-Djava.security.properties=...).
 * Written from the callers in it.zalderix.smartcard and smartCard/login.
 */
package virtualcard;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.Provider;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

public class VirtualCardProvider extends Provider {
	private static final long serialVersionUID = 1L;

	public VirtualCardProvider() {
		super("ElcoVirtualCard", "1.0", "Lettore di smart card virtuale con una CNS");
		put("TerminalFactory.PC/SC", Factory.class.getName());
	}

	static File cardFile() {
		return new File(System.getProperty("elco.card", System.getProperty("java.io.tmpdir") + "/elco-card"));
	}

	public static class Factory extends TerminalFactorySpi {
		public Factory(Object params) {
		}

		@Override
		protected CardTerminals engineTerminals() {
			return new Terminals();
		}
	}

	static class Terminals extends CardTerminals {
		final Reader reader = new Reader();

		@Override
		public List<CardTerminal> list(State state) {
			boolean present = reader.isCardPresent();
			// For CARD_INSERTION and CARD_REMOVAL this stub lists the reader whether or not a card
			// changed, unlike javax.smartcardio, which lists only terminals whose card changed
			// since the last waitForChange.
			if (state == State.CARD_PRESENT && !present || state == State.CARD_ABSENT && present)
				return Collections.emptyList();
			return Collections.<CardTerminal>singletonList(reader);
		}

		@Override
		public boolean waitForChange(long timeout) throws CardException {
			return reader.waitFor(!reader.isCardPresent(), timeout);
		}
	}

	static class Reader extends CardTerminal {
		@Override
		public String getName() {
			return "Elco Virtual Reader";
		}

		@Override
		public boolean isCardPresent() {
			return cardFile().exists();
		}

		/**
		 * The protocol argument is ignored here, so an invalid specification raises no
		 * IllegalArgumentException as the javax.smartcardio contract requires.
		 */
		@Override
		public Card connect(String protocol) throws CardException {
			try {
				byte[] content = Files.readAllBytes(cardFile().toPath());
				if (content.length == 0)
					throw new CardException("la carta non risponde");
				return new VirtualCard(content);
			} catch (java.io.IOException e) {
				throw new CardNotPresentException("nessuna carta nel lettore", e);
			}
		}

		boolean waitFor(boolean present, long timeout) throws CardException {
			long end = System.currentTimeMillis() + timeout;
			while (isCardPresent() != present) {
				// A negative timeout means waiting without end here, while javax.smartcardio
				// throws IllegalArgumentException for it.
				if (timeout > 0 && System.currentTimeMillis() >= end)
					return false;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					throw new CardException("attesa interrotta", e);
				}
			}
			return true;
		}

		@Override
		public boolean waitForCardPresent(long timeout) throws CardException {
			return waitFor(true, timeout);
		}

		@Override
		public boolean waitForCardAbsent(long timeout) throws CardException {
			return waitFor(false, timeout);
		}
	}

	/** a CNS: master file 3F00, DF 1100, EF 1102 with the personal data */
	static class VirtualCard extends Card {
		final byte[] personalData;
		int selected = 0x3F00;

		VirtualCard(byte[] personalData) {
			this.personalData = personalData;
		}

		@Override
		public ATR getATR() {
			return new ATR(new byte[] { 0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01 });
		}

		@Override
		public String getProtocol() {
			return "T=1";
		}

		@Override
		public CardChannel getBasicChannel() {
			return new Channel(this);
		}

		@Override
		public CardChannel openLogicalChannel() throws CardException {
			throw new CardException("canali logici non gestiti");
		}

		@Override
		public void beginExclusive() {
		}

		@Override
		public void endExclusive() {
		}

		@Override
		public byte[] transmitControlCommand(int code, byte[] command) throws CardException {
			throw new CardException("comandi di controllo non gestiti");
		}

		/**
		 * Disconnecting does nothing here, so channels stay usable; in javax.smartcardio a
		 * transmit on a disconnected card throws IllegalStateException.
		 */
		@Override
		public void disconnect(boolean reset) {
		}

		ResponseAPDU answer(CommandAPDU cmd) {
			switch (cmd.getINS()) {
			case 0xA4: // SELECT per identificativo
				byte[] id = cmd.getData();
				int fid = id.length == 2 ? ((id[0] & 0xFF) << 8) | (id[1] & 0xFF) : -1;
				boolean child = fid == 0x1100 && (selected == 0x3F00 || cmd.getP1() == 0x01)
						|| fid == 0x1102 && (selected == 0x1100 || cmd.getP1() == 0x02);
				if (fid != 0x3F00 && !child)
					return new ResponseAPDU(new byte[] { 0x6A, (byte) 0x82 });
				selected = fid;
				return new ResponseAPDU(new byte[] { (byte) 0x90, 0x00 });
			case 0xB0: // READ BINARY
				if (selected != 0x1102)
					return new ResponseAPDU(new byte[] { 0x69, (byte) 0x86 });
				int offset = (cmd.getP1() << 8) | cmd.getP2();
				if (offset >= personalData.length)
					return new ResponseAPDU(new byte[] { 0x6B, 0x00 });
				byte[] chunk = Arrays.copyOfRange(personalData, offset, Math.min(personalData.length, offset + cmd.getNe()));
				return new ResponseAPDU(ByteBuffer.allocate(chunk.length + 2).put(chunk).put((byte) 0x90).put((byte) 0).array());
			default:
				return new ResponseAPDU(new byte[] { 0x6D, 0x00 });
			}
		}
	}

	static class Channel extends CardChannel {
		final VirtualCard card;

		Channel(VirtualCard card) {
			this.card = card;
		}

		@Override
		public Card getCard() {
			return card;
		}

		@Override
		public int getChannelNumber() {
			return 0;
		}

		@Override
		public ResponseAPDU transmit(CommandAPDU command) {
			return card.answer(command);
		}

		@Override
		public int transmit(ByteBuffer command, ByteBuffer response) {
			ResponseAPDU r = transmit(new CommandAPDU(command));
			response.put(r.getBytes());
			return r.getBytes().length;
		}

		@Override
		public void close() {
		}
	}
}
