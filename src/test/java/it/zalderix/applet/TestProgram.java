package it.zalderix.applet;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import javax.swing.JTextArea;

import org.json.JSONArray;

/** One ElcoWebStart for the whole test run, started as its main() starts it, and the ways a page reaches it. */
public class TestProgram {
	protected static int port;
	protected static elcoNoApplet noapplet;
	protected static elcoApplet applet;
	protected static JFrame frame;
	/** the SoftHSM token that stubs/smartcard-token.sh sets up */
	/** the virtual reader's card (stubs/virtualcard): in the reader while this file exists */
	protected static final java.io.File CARD = new java.io.File(System.getProperty("java.io.tmpdir"), "elco-card-test");
	protected static final String PROVIDER_PATH = "/etc/elco/pkcs11.cfg", PIN = "12345678";

	/**
	 * Synchronized together with the null check, so every test class shares one instance and later
	 * calls return at once.
	 */
	protected static synchronized void start() throws Exception {
		if (noapplet != null)
			return;
		port = freePort();
		// Set before launch, so it is in place when the program starts.
		System.setProperty("elco.card", CARD.getPath());
		noapplet = launch(port, "loadStampe=true", "ShowMediaTrays=S", "loadFirma=true", "provider_path=" + PROVIDER_PATH, "loadSCL=true",
				"SCLclass=it.zalderix.applet.smartCard.login.LoginCardListener");
		frame = frameOf(port);
		// The applet is found by searching the window's components.
		applet = find(frame.getContentPane(), elcoApplet.class);
	}

	/** an ElcoWebStart on that port (codeBase and documentBase on itself unless given) */
	protected static elcoNoApplet launch(int port, String... params) throws Exception {
		// The defaults go first and the caller's params after them.
		java.util.List<String> args = new ArrayList<String>(java.util.Arrays.asList("server_port=" + port,
				"codeBase=http://localhost:" + port + "/", "documentBase=http://localhost:" + port + "/"));
		args.addAll(java.util.Arrays.asList(params));
		elcoNoApplet started = new elcoNoApplet(args.toArray(new String[0]));
		// init before start, in applet lifecycle order.
		started.init();
		started.start();
		return started;
	}

	protected static JFrame frameOf(int port) {
		for (Frame f : Frame.getFrames())
			if (f.getTitle().equals("ElcoWebStart - port: " + port))
				return (JFrame) f;
		throw new AssertionError("nessuna finestra sulla porta " + port);
	}

	protected static int freePort() throws Exception {
		// Port 0 asks the system for a free port. The socket is closed so that the program can
		// bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * The methods are URL-encoded, and the reply is read as UTF-8 and parsed as a JSON array.
	 */
	protected static JSONArray call(String key, String methods) throws Exception {
		URL url = new URL("http://localhost:" + port + "/?" + key + "=" + URLEncoder.encode(methods, "UTF-8"));
		try (InputStream in = url.openStream()) {
			return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** a page connected by websocket: what it receives */
	protected static class Page implements WebSocket.Listener {
		/**
		 * Holds whole messages only. Partial frames are joined in text first.
		 */
		final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		final WebSocket ws;
		private final StringBuilder text = new StringBuilder();

		public Page(HttpClient client, String uri) throws Exception {
			// Waits at most 5 seconds for the handshake.
			ws = client.newWebSocketBuilder().buildAsync(URI.create(uri), this).get(5, TimeUnit.SECONDS);
		}

		public Page() throws Exception {
			this(HttpClient.newHttpClient(), "ws://localhost:" + port + "/");
		}

		@Override
		public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
			// A message can arrive in parts, which are joined until last is true.
			text.append(data);
			if (last) {
				received.add(text.toString());
				text.setLength(0);
			}
			// Asks for the next message. Without this call the listener receives nothing more.
			w.request(1);
			// null releases data at once, which is fine because it has already been copied into
			// text.
			return null;
		}

		/**
		 * Returns the next message received, or null after 10 seconds without one.
		 */
		public String send(String frame) throws Exception {
			ws.sendText(frame, true).get(5, TimeUnit.SECONDS);
			return next();
		}

		public String next() throws InterruptedException {
			return received.poll(10, TimeUnit.SECONDS);
		}

		/** waits for a script that starts with prefix, skipping the others */
		public String script(String prefix) throws InterruptedException {
			return first(received, prefix);
		}

		public void close() throws Exception {
			// Sends a normal close with reason "fine", which the websocket test looks for in the
			// console.
			ws.sendClose(WebSocket.NORMAL_CLOSURE, "fine").get(5, TimeUnit.SECONDS);
		}
	}

	/** a PDF of two pages, "Pagina uno" and "Pagina due" */
	protected static byte[] twoPages() throws Exception {
		// Helvetica at 20 points, starting at 50,700 on each page.
		try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			for (String text : new String[] { "Pagina uno", "Pagina due" }) {
				PDPage p = new PDPage();
				doc.addPage(p);
				try (PDPageContentStream cs = new PDPageContentStream(doc, p)) {
					cs.beginText();
					cs.setFont(PDType1Font.HELVETICA, 20);
					cs.newLineAtOffset(50, 700);
					cs.showText(text);
					cs.endText();
				}
			}
			doc.save(out);
			return out.toByteArray();
		}
	}

	/** the first of the lines that arrive in the queue that starts with prefix, the others skipped */
	protected static String first(BlockingQueue<String> lines, String prefix) throws InterruptedException {
		List<String> seen = new ArrayList<String>();
		// Each poll waits up to 20 seconds, so it gives up only after 20 seconds of silence.
		// Skipped lines are listed in the error.
		for (String s; (s = lines.poll(20, TimeUnit.SECONDS)) != null; seen.add(s))
			if (s.startsWith(prefix))
				return s;
		throw new AssertionError("niente che inizi con " + prefix + " in " + seen);
	}

	/** the file dialog that the program shows */
	protected static javax.swing.JFileChooser chooser() throws InterruptedException {
		// Up to 100 tries, 100 ms apart: about 10 seconds.
		for (int i = 0; i < 100; i++) {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof javax.swing.JDialog && w.isShowing()) {
					javax.swing.JFileChooser c = find(((javax.swing.JDialog) w).getContentPane(), javax.swing.JFileChooser.class);
					if (c != null)
						return c;
				}
			Thread.sleep(100);
		}
		throw new AssertionError("nessuna finestra di salvataggio");
	}

	protected static JTextArea console() {
		return find(frame.getContentPane(), JTextArea.class);
	}

	/**
	 * Depth-first, in component order. Returns the first match, or null when there is none.
	 */
	protected static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
