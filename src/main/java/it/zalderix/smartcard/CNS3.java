package it.zalderix.smartcard;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * CNS di terza generazione: seleziona i file per percorso relativo e restituisce, oltre ai campi,
 * il contenuto grezzo del file in esadecimale (indice 18) e come testo (indice 19).
 */
public class CNS3 extends CNS2 {

	public CNS3(SmartCard sc) {
		super(sc);
	}

	@Override
	protected void selectDatiPersonali() throws SmartCardException {
		// ISO 7816-4: P1 01 selects a DF and P1 02 an EF under the current DF, and P2 0C asks for
		// no response data.
		sc.transmit(0x00, 0xA4, 0x01, 0x0C, new byte[] { 0x11, 0x00 }, 0);
		sc.transmit(0x00, 0xA4, 0x02, 0x0C, new byte[] { 0x11, 0x02 }, 0);
	}

	@Override
	public String[] ReadDatiPersonali() throws SmartCardException {
		selectDatiPersonali();
		byte[] raw = readBinary();
		String text = new String(raw, StandardCharsets.ISO_8859_1);
		List<String> campi = parse(text);
		// Pads to 18 fields so the hex and the text always sit at 18 and 19. With more parsed
		// fields, they are inserted there and the rest shift up.
		while (campi.size() < 18)
			campi.add("");
		StringBuilder hex = new StringBuilder();
		for (byte b : raw)
			hex.append(String.format("%02X", b));
		campi.add(18, hex.toString());
		campi.add(19, text);
		return campi.toArray(new String[0]);
	}
}
