package it.zalderix.smartcard;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Carta Nazionale dei Servizi: lettura del file dei dati personali (DF 1100, EF 1102).
 * Il file contiene la lunghezza in 6 cifre esadecimali, poi ogni campo come 2 cifre esadecimali
 * di lunghezza seguite dal testo; il campo 8 e' il codice fiscale.
 */
public class CNS2 {
	/**
	 * A card that is already connected. This class only sends APDUs on it.
	 */
	protected final SmartCard sc;

	public CNS2(SmartCard sc) {
		this.sc = sc;
	}

	/** seleziona MF, DF 1100 ed EF 1102 per identificativo */
	protected void selectDatiPersonali() throws SmartCardException {
		// SELECT by file id, each step relative to the one before: MF 3F00, then DF 1100, then EF
		// 1102. Reordering them selects the wrong file.
		sc.transmit(0x00, 0xA4, 0x00, 0x00, new byte[] { 0x3F, 0x00 }, 0);
		sc.transmit(0x00, 0xA4, 0x00, 0x00, new byte[] { 0x11, 0x00 }, 0);
		sc.transmit(0x00, 0xA4, 0x00, 0x00, new byte[] { 0x11, 0x02 }, 0);
	}

	/** legge il contenuto del file selezionato con READ BINARY */
	protected byte[] readBinary() throws SmartCardException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		byte[] chunk;
		do {
			int offset = content.size();
			try {
			chunk = sc.transmit(0x00, 0xB0, offset >> 8, offset & 0xFF, null, 256);
			} catch (SmartCardException e) {
				// An error on the first block means nothing was read, so it is passed on.
				if (offset == 0)
					throw e;
				break; // il file finiva esattamente con il blocco precedente: la carta rifiuta l'offset
			}
			content.write(chunk, 0, chunk.length);
		} while (chunk.length == 256);
		return content.toByteArray();
	}

	public String[] ReadDatiPersonali() throws SmartCardException {
		selectDatiPersonali();
		// ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets.
		return parse(new String(readBinary(), StandardCharsets.ISO_8859_1)).toArray(new String[0]);
	}

	/**
	 * Example: "00000A03ABC03DEF" has a header of 10, so end is 16, giving ["ABC","DEF"]. A length
	 * of "00" gives an empty field. Non-hex digits, or a length running past the string, become
	 * SmartCardException.
	 */
	protected static List<String> parse(String dati) throws SmartCardException {
		List<String> campi = new ArrayList<String>();
		try {
			int end = Math.min(dati.length(), 6 + Integer.parseInt(dati.substring(0, 6), 16));
			for (int i = 6; i + 2 <= end;) {
				int len = Integer.parseInt(dati.substring(i, i + 2), 16);
				campi.add(dati.substring(i + 2, i + 2 + len));
				i += 2 + len;
			}
		} catch (RuntimeException e) {
			throw new SmartCardException("Dati personali non leggibili: " + e.getMessage(), e);
		}
		return campi;
	}
}
