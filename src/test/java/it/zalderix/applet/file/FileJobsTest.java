/*
 * Tests the applet's file and desktop methods against a local HTTP server that records every
 * request and answers by path. It returns the document text for /doc.txt, the current lockAnswer
 * for /lock, and a success message otherwise. Each request is queued with its path, content type,
 * raw body and decoded form fields, and post() takes the next one for a given path. Other helpers
 * wait for a dialog, a file chooser or a line in the editor's log. With them the tests can drive
 * the user interface and the programs the applet starts.
 */
package it.zalderix.applet.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import it.zalderix.applet.TestProgram;
import it.zalderix.applet.base.MD5;

import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The user's files and desktop: read, clean, post, edit and upload, choose, capture the screen, run programs. */
public class FileJobsTest extends TestProgram {
	static HttpServer web;
	static String base;
	static final BlockingQueue<Map<String, String>> posts = new LinkedBlockingQueue<Map<String, String>>();
	/**
	 * Volatile because a test changes it while the server thread reads it. It is always restored
	 * to success in a finally block.
	 */
	static volatile String lockAnswer = "{\"status\":\"success\",\"message\":\"OK\"}";
	static File dir;

	@BeforeClass
	public static void setUp() throws Exception {
		start();
		dir = Files.createTempDirectory("file-jobs").toFile();
		web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		web.createContext("/", x -> {
			Map<String, String> p = new HashMap<String, String>();
			p.put("path", x.getRequestURI().getPath());
			p.put("Content-Type", x.getRequestHeaders().getFirst("Content-Type"));
			String body = new String(x.getRequestBody().readAllBytes(), "UTF-8");
			p.put("body", body);
			// A field is split at its first = so a value containing = keeps it. Parts without =
			// are skipped.
			for (String pair : body.split("&"))
				if (pair.contains("="))
					p.put(URLDecoder.decode(pair.split("=")[0], "UTF-8"), URLDecoder.decode(pair.split("=", 2)[1], "UTF-8"));
			posts.add(p);
			String answer = p.get("path").equals("/doc.txt") ? "testo del documento"
					: p.get("path").equals("/lock") ? lockAnswer : "{\"status\":\"success\",\"message\":\"ROSSI|doc.txt|1|UPDATE\"}";
			x.sendResponseHeaders(200, answer.getBytes("UTF-8").length);
			x.getResponseBody().write(answer.getBytes("UTF-8"));
			x.close();
		});
		web.start();
		base = "http://localhost:" + web.getAddress().getPort();
	}

	@AfterClass
	public static void tearDown() {
		web.stop(0);
	}

	/**
	 * Takes queued requests and drops those for other paths until one for the given path arrives.
	 * It fails after 15 seconds with no request at all.
	 */
	static Map<String, String> post(String path) throws InterruptedException {
		for (Map<String, String> p; (p = posts.poll(15, TimeUnit.SECONDS)) != null;)
			if (p.get("path").equals(path))
				return p;
		throw new AssertionError("nessuna richiesta a " + path);
	}

	/**
	 * Polls the supplier every 100 ms, at most 100 times (about ten seconds), and returns its
	 * first non-null answer. Null means not yet.
	 */
	static <T> T waitFor(java.util.function.Supplier<T> found) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			T t = found.get();
			if (t != null)
				return t;
			Thread.sleep(100);
		}
		throw new AssertionError("non arrivato");
	}

	/** waits until the desktop's program (stubs/bin/elco-editor) has been asked to open the file */
	static void openedInItsProgram(File f) throws InterruptedException {
		File log = new File("/tmp/elco-editor.log");
		waitFor(() -> {
			try {
				// Returning null rather than false keeps waitFor polling until the log lists the
				// file's absolute path. A read error also counts as not yet.
				return log.exists() && Files.readAllLines(log.toPath()).contains(f.getAbsolutePath()) ? true : null;
			} catch (java.io.IOException e) {
				return null;
			}
		});
	}

	/**
	 * A null title accepts any dialog that is showing.
	 */
	static JDialog dialog(String title) throws InterruptedException {
		return waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && (title == null || title.equals(((JDialog) w).getTitle())))
					return (JDialog) w;
			return null;
		});
	}

	@Test
	public void readAndCleanLocalFiles() throws Exception {
		File f = new File(dir, "dati.bin");
		Files.write(f.toPath(), new byte[] { 1, 2, 3 });
		assertEquals("AQID", applet.getBase64fromFile(f.getPath()));
		assertEquals(MD5.getMD5(new byte[] { 1, 2, 3 }), applet.getMD5fromFile(f.getPath()));
		// For a missing file, both methods answer null rather than throwing.
		assertNull(applet.getBase64fromFile(f.getPath() + ".manca"));
		assertNull(applet.getMD5fromFile(f.getPath() + ".manca"));
		Files.write(f.toPath(), "referto 10".getBytes()); // a digest that begins with a zero
		// The digest must keep its leading zero as a full 32-digit hex string, from both the
		// applet and MD5.
		assertEquals("0fb15bea7128e6c924000f6aef9183ea", applet.getMD5fromFile(f.getPath()));
		assertEquals("0fb15bea7128e6c924000f6aef9183ea", MD5.getMD5("referto 10".getBytes()));
		File cache = new File(dir, "cache");
		new File(cache, "sotto").mkdirs();
		Files.write(new File(cache, "a.tmp").toPath(), new byte[1]);
		// The file and the subdirectory must both go, leaving the directory present but empty.
		applet.clearDirectory(cache.getPath());
		assertEquals(0, cache.list().length);
	}

	@Test
	public void postCallSendsTheBodyWithItsContentType() throws Exception {
		assertEquals("{\"status\":\"success\",\"message\":\"ROSSI|doc.txt|1|UPDATE\"}", applet.postCall(base + "/post", "{\"a\":1}", "application/json"));
		Map<String, String> p = post("/post");
		assertEquals("application/json", p.get("Content-Type"));
		assertEquals("{\"a\":1}", p.get("body"));
		// An unreachable address makes postCall answer null.
		assertNull(applet.postCall("http://localhost:1/post", "x", "text/plain"));
	}

	@Test
	public void downloadOpenInTheEditorAndUploadEachChange() throws Exception {
		File local = new File(dir, "doc.txt");
		// True is expected once the document is written under dir and the editor has been asked to
		// open it, with uploads to /upload.
		assertTrue(applet.downloadAndMonitorFile(base + "/doc.txt", dir.getPath(), "doc.txt", true, base + "/upload", 1, true));
		assertEquals("testo del documento", new String(Files.readAllBytes(local.toPath())));
		openedInItsProgram(local);
		// Waiting over a second before writing lets the new content be seen as a change made after
		// the download.
		Thread.sleep(1100);
		Files.write(local.toPath(), "testo modificato".getBytes());
		Map<String, String> upload = post("/upload");
		// The upload carries the changed file as Base64 in the FileBase64 field, and a dialog then
		// reports the update.
		assertEquals("testo modificato", new String(Base64.getDecoder().decode(upload.get("FileBase64"))));
		assertTrue(((javax.swing.JOptionPane) dialog("Invio al programma whale").getContentPane()).getMessage().toString().contains("aggiornato il file doc.txt"));
		applet.stopMonitoringFile("doc.txt");
		// Queued requests are cleared, so any upload after stopMonitoringFile would show up within
		// the 2.5 second poll.
		posts.clear();
		Files.write(local.toPath(), "dopo lo stop".getBytes());
		assertNull(posts.poll(2500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void lockedDownloadsAndTheCheckOfMonitoredFiles() throws Exception {
		String lockUrl = base + "/lock";
		// ${java.io.tmpdir} in the directory is expanded: the upload is expected from dir, which
		// was created under the temp directory.
		assertEquals("OPENED", applet.downloadAndMonitorAndLockFile(base + "/doc.txt", "${java.io.tmpdir}/" + dir.getName(), "lock.txt", true, base + "/upload", 1, false, lockUrl));
		Map<String, String> lock = post("/lock");
		// The lock request posts azione=LOCK, and its log parameters name the file.
		assertEquals("LOCK", lock.get("azione"));
		assertTrue(lock.get("logParameters").contains("lock.txt"));
		// no editor opened: the file is monitored all the same
		Thread.sleep(1100);
		Files.write(new File(dir, "lock.txt").toPath(), "modificato senza editor".getBytes());
		assertEquals("modificato senza editor", new String(Base64.getDecoder().decode(post("/upload").get("FileBase64"))));
		// Asking again for the same file with the flag false is expected to answer FAILED_TO_OPEN.
		assertEquals("FAILED_TO_OPEN", applet.downloadAndMonitorAndLockFile(base + "/doc.txt", dir.getPath(), "lock.txt", false, base + "/upload", 1, false, lockUrl));
		// An error status from the lock URL answers LOCKED and shows the server's message in a
		// dialog. The finally block puts the success answer back for the later calls.
		lockAnswer = "{\"status\":\"error\",\"message\":\"documento aperto da BIANCHI\"}";
		try {
			assertEquals("LOCKED", applet.downloadAndMonitorAndLockFile(base + "/doc.txt", dir.getPath(), "altro.txt", true, base + "/upload", 1, false, lockUrl));
			assertEquals("documento aperto da BIANCHI", ((javax.swing.JOptionPane) dialog("Controllo file già aperto").getContentPane()).getMessage());
		} finally {
			lockAnswer = "{\"status\":\"success\",\"message\":\"OK\"}";
		}
		assertTrue(applet.downloadAndMonitorFile(base + "/doc.txt", dir.getPath(), "monitorato.txt", true, base + "/upload", 60, false));
		// here no editor keeps the file open, so the check stops its timer
		assertFalse(applet.checkFileMonitorati());
	}

	@Test
	public void chooseAFileToViewThenMoveIt() throws Exception {
		File pdf = new File(dir, "scelto.pdf");
		Files.write(pdf.toPath(), twoPages());
		String[] chosen = new String[1];
		// chooseAndOpenFile waits for the user, so it runs on its own thread while the chooser is
		// driven on the event thread.
		Thread t = new Thread(() -> chosen[0] = applet.chooseAndOpenFile("PDF", false, new String[] { "pdf" }, dir.getPath()));
		t.start();
		JFileChooser chooser = chooser();
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(pdf);
			chooser.approveSelection();
		});
		t.join(10000);
		assertEquals(pdf.getAbsolutePath(), chosen[0]);
		// The chosen PDF becomes the applet's document, byte for byte.
		assertArrayEquals(Files.readAllBytes(pdf.toPath()), applet.getByteArray_Documento());
		File archive = new File(dir, "archivio");
		archive.mkdirs();
		// moveOpenFile is expected to move the opened file into the directory under the new name,
		// so the original path no longer exists.
		assertTrue(applet.moveOpenFile("archiviato.pdf", archive.getPath()));
		assertTrue(new File(archive, "archiviato.pdf").exists());
		assertFalse(pdf.exists());
	}

	@Test
	public void screenCaptureSendsTheRegionInPartsOrIsCancelled() throws Exception {
		Page page = new Page();
		Robot robot = new Robot();
		// the region dragged down to the right, then up to the left
		for (int[] drag : new int[][] { { 100, 100, 260, 180 }, { 260, 180, 100, 100 } }) {
		// The capture runs on its own thread. After 1.5 s for it to appear, the robot drags the
		// region through a middle point and then clicks twice.
		new Thread(() -> applet.imageCapture("parte", "aggiungi", "0", "0")).start();
		Thread.sleep(1500);
		robot.mouseMove(drag[0], drag[1]);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseMove(180, 140);
		robot.mouseMove(drag[2], drag[3]);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		for (int i = 0; i < 2; i++) {
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		}
		StringBuilder image = new StringBuilder();
		// The image arrives as calls to parte with Base64 pieces of at most 3000 characters, ended
		// by aggiungi(). The pieces are joined and then decoded.
		for (String s; !(s = page.script("")).equals("aggiungi();");) {
			assertTrue(s.startsWith("parte('") && s.length() <= "parte('');".length() + 3000);
			image.append(s, "parte('".length(), s.length() - "');".length());
		}
		BufferedImage captured = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(image.toString())));
		// Both drag directions must give the same region: 260-100 = 160 wide and 180-100 = 80
		// high.
		assertEquals(160, captured.getWidth());
		assertEquals(80, captured.getHeight());
		}
		page.close();

		String[] cancelled = { "non finito" };
		Thread t = new Thread(() -> cancelled[0] = applet.getImageCapture("0", "0"));
		t.start();
		Thread.sleep(1500);
		// A right click cancels the capture, after which getImageCapture answers null.
		robot.mousePress(InputEvent.BUTTON3_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
		t.join(10000);
		assertNull(cancelled[0]);
	}

	@Test
	public void localProgramsRunAndAnswerTheirExitCode() throws Exception {
		// rundll32 is stubs/bin/rundll32: it hands the file to its program and returns, 2 for a file that does not exist
		File ricetta = new File(dir, "ricetta.xml");
		Files.write(ricetta.toPath(), "<ricetta/>".getBytes());
		// The exit code is expected to come from the program that opens the file: 0 here, and 2
		// for a file that does not exist.
		assertEquals(0, applet.executeProgram(new File(dir, "ricetta").getPath(), ".xml"));
		openedInItsProgram(ricetta);
		assertEquals(2, applet.executeProgram(new File(dir, "manca").getPath(), ".txt"));
		// An empty name makes uninstall answer false.
		assertTrue(applet.uninstall("app.jnlp"));
		assertFalse(applet.uninstall(""));
		File pdf = new File(dir, "thread.pdf");
		Files.write(pdf.toPath(), twoPages());
		// runThread, sent through a call, loads the PDF in the background. The loop waits up to
		// five seconds for its two pages.
		call("call", "{\"methods\":[{\"runThread\":[\"setSrcFromFile\",[\"" + pdf.getPath() + "\"]]}]}");
		for (int i = 0; i < 50 && !"2".equals(applet.getNPagine()); i++)
			Thread.sleep(100);
		assertEquals("2", applet.getNPagine());
		// runThread answers at once, while its method still waits for the user
		Thread t = new Thread(() -> applet.runThread("salvaSuFile", new Object[] { "fuori.pdf" }));
		t.start();
		JFileChooser chooser = chooser();
		// If the thread has ended within two seconds while the chooser is still open, runThread
		// returned without waiting for its method. The chooser is then cancelled to release that
		// method.
		t.join(2000);
		boolean answered = !t.isAlive();
		SwingUtilities.invokeAndWait(chooser::cancelSelection);
		assertTrue(answered);
	}
}
