/*
 * Checks smart-card login through a virtual reader whose inserted card the tests control through
 * the file CARD: writing bytes inserts a card and deleting the file removes it. The first test
 * watches the scripts the listener sends to the page as a card is inserted badly, inserted
 * properly and removed, and reads its personal data through the CNS3 and CNS2 readers. The second
 * test runs applets in separate JVMs through host, reads their printed lines from a queue and
 * destroys every started process in finally.
 */
package it.zalderix.applet.smartCard.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.zalderix.applet.NomeHostSmartCard;
import it.zalderix.applet.TestProgram;
import it.zalderix.smartcard.CNS2;
import it.zalderix.smartcard.CNS3;
import it.zalderix.smartcard.Reader;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.smartcardio.TerminalFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/** CNS card login: the listener of ElcoWebStart and the applets of 001 on the virtual reader (stubs/virtualcard). */
public class CardLoginTest extends TestProgram {
	/**
	 * Card image read from stubs/cns-card.txt, next to the working directory; writing it to the
	 * card file inserts the card.
	 */
	static byte[] cns;

	@BeforeClass
	public static void setUp() throws Exception {
		// Deleted before start, so no card is present when the listener begins.
		CARD.delete();
		start();
		cns = Files.readAllBytes(Paths.get(System.getProperty("user.dir"), "..", "stubs", "cns-card.txt"));
	}

	/**
	 * Returns the text after the first colon on the first output line with a non-empty serial
	 * number, or throws AssertionError if there is none; readAllBytes reads until the process
	 * closes its output.
	 */
	static String tokenSerial() throws Exception {
		Process p = new ProcessBuilder("softhsm2-util", "--show-slots").start();
		for (String line : new String(p.getInputStream().readAllBytes()).split("\n"))
			if (line.trim().startsWith("Serial number:") && line.trim().length() > "Serial number:".length())
				return line.substring(line.indexOf(':') + 1).trim();
		throw new AssertionError("token senza numero di serie");
	}

	@Test
	public void listenerLogsInWithTheTokenSerialAndClosesThePageOnRemoval() throws Exception {
		Page page = new Page();
		Files.write(CARD.toPath(), new byte[0]); // a card that does not answer
		assertEquals("SCError('Inserire Correttamente la SmartCard.')", page.script("SC"));
		CARD.delete();
		Thread.sleep(500);
		Files.write(CARD.toPath(), cns);
		// The login script carries the token serial, not data read from the card.
		assertEquals("SCLogin('" + tokenSerial() + "')", page.script("SC"));
		// the same card read as a CNS of the third generation: fiscal code, raw file as hex and as text
		String[] dati = new CNS3(new Reader(TerminalFactory.getDefault().terminals().list().get(0)).connect()).ReadDatiPersonali();
		assertEquals("ROSSI", dati[3]);
		assertEquals("RSSMRA80A01H501U", dati[8]);
		// ISO-8859-1 maps each byte to one character, so this compares the raw file byte for byte.
		assertEquals(new String(cns, "ISO-8859-1"), dati[19]);
		assertTrue(dati[18].startsWith("303030303737")); // "000077" in hex
		Files.write(CARD.toPath(), java.util.Arrays.copyOf(cns, 256)); // a personal-data file of exactly one block
		// The second-generation reader must still find the fiscal code when the file is a single
		// 256-byte block.
		assertEquals("RSSMRA80A01H501U", new CNS2(new Reader(TerminalFactory.getDefault().terminals().list().get(0)).connect()).ReadDatiPersonali()[8]);
		CARD.delete();
		// Removing the card makes the listener ask the page to close.
		assertEquals("closePage()", page.script("closePage"));
		// getSmartCardID returns the same token serial used for login.
		assertEquals(tokenSerial(), applet.getSmartCardID(""));
		page.close();
	}

	/** runs an applet of 001 in stubs/applethost, the plug-in's stand-in, and gives what it prints */
	static BlockingQueue<String> host(String applet, File card, boolean reader, List<Process> started) throws Exception {
		// Builds a command for the running JVM with the same classpath and the card file passed as
		// elco.card; reader adds the security properties file from stubs.
		List<String> cmd = new ArrayList<String>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "-Delco.card=" + card.getPath()));
		if (reader)
			cmd.add("-Djava.security.properties=" + Paths.get(System.getProperty("user.dir"), "..", "stubs", "smartcard.security"));
		cmd.addAll(List.of("applethost.AppletHost", applet));
		// Standard error is merged so exception traces reach the queue too.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Recorded at once, so the caller's finally block destroys it even if an assertion fails
		// later.
		started.add(p);
		BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		// Daemon thread, so a process that keeps its output open does not keep the test JVM alive.
		Thread t = new Thread(() -> new BufferedReader(new InputStreamReader(p.getInputStream())).lines().forEach(lines::add));
		t.setDaemon(true);
		t.start();
		return lines;
	}

	@Test
	public void nomeHostSmartCardTellsHostThenLogsInAndOutWithTheCard() throws Exception {
		File card = new File(System.getProperty("java.io.tmpdir"), "elco-card-applet");
		card.delete();
		List<Process> started = new ArrayList<Process>();
		try {
			BlockingQueue<String> out = host("it.zalderix.applet.NomeHostSmartCard", card, true, started);
			// setHostName must receive three non-empty quoted arguments.
			assertTrue(first(out, "showDocument: javascript:setHostName(").matches("showDocument: javascript:setHostName\\(\".+\",\".+\",\".+\"\\)"));
			// Waits for the reader to be seen before inserting the card, so insertion is a
			// separate event.
			first(out, "Lettore rilevato");
			Files.write(card.toPath(), cns);
			// Unlike the listener, this applet logs in with the fiscal code read from the card.
			assertEquals("showDocument: javascript:LoginSmartCard(\"RSSMRA80A01H501U\")", first(out, "showDocument: javascript:Login"));
			card.delete();
			assertEquals("showDocument: javascript:LogoutSmart()", first(out, "showDocument: javascript:Logout"));

			// Started without the reader properties; after its start message the output is
			// expected to contain an IndexOutOfBoundsException trace.
			BlockingQueue<String> noReader = host("it.zalderix.applet.NomeHostSmartCardLogOff", card, false, started);
			first(noReader, "SmartCard - Inizio");
			assertTrue(first(noReader, "java.lang.").contains("IndexOutOfBoundsException"));
		} finally {
			for (Process p : started)
				p.destroy();
		}
		// getSystemInfo is called directly, outside any host process.
		assertTrue(new NomeHostSmartCard().getSystemInfo().startsWith("OS: "));
	}
}
