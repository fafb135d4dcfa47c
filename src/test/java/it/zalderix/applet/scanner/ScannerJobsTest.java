/*
 * Drives the applet's scanning methods with scanner sources that are folders of PNG pages under
 * the directory named by the jtwain.feeder property. setUp writes three 200x300 pages for Scanner
 * A and one 120x80 page for Scanner B, and starts a local HTTP server whose /upload handler
 * decodes each url-encoded form field into posted and answers a fixed OK JSON. Upload tests read
 * posted after the applet call returns. noScannerAnswersKo points the property at a missing folder
 * and restores it in finally, because the other tests share it.
 */
package it.zalderix.applet.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import it.zalderix.applet.TestProgram;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Scanning through the JTwain stand-in, whose scanners are folders of page images. */
public class ScannerJobsTest extends TestProgram {
	static HttpServer web;
	/**
	 * Cleared on each request, so it holds only the fields of the last upload.
	 */
	static Map<String, String> posted = new HashMap<String, String>();

	@BeforeClass
	public static void setUp() throws Exception {
		start();
		File feeder = Files.createTempDirectory("feeder").toFile();
		page(new File(feeder, "Scanner A"), "p1.png", 200, 300);
		page(new File(feeder, "Scanner A"), "p2.png", 200, 300);
		page(new File(feeder, "Scanner A"), "p3.png", 200, 300);
		page(new File(feeder, "Scanner B"), "unica.png", 120, 80);
		// Scanning finds its sources through this property, which is why noScannerAnswersKo
		// changes it.
		System.setProperty("jtwain.feeder", feeder.getPath());
		// Port 0 lets the system pick a free port; the tests read it back with
		// getAddress().getPort().
		web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		web.createContext("/upload", x -> {
			posted.clear();
			posted.put("Content-Type", x.getRequestHeaders().getFirst("Content-Type"));
			// The body is split on & and each pair on =; the value keeps any later = because of
			// the limit 2, and a pair with no = would make index 1 throw.
			for (String pair : new String(x.getRequestBody().readAllBytes(), "UTF-8").split("&"))
				posted.put(URLDecoder.decode(pair.split("=")[0], "UTF-8"), URLDecoder.decode(pair.split("=", 2)[1], "UTF-8"));
			byte[] answer = "{\"status\":\"OK\",\"message\":\"salvato\"}".getBytes();
			// The content length is sent before the body, as HttpExchange requires.
			x.sendResponseHeaders(200, answer.length);
			x.getResponseBody().write(answer);
			x.close();
		});
		web.start();
	}

	@AfterClass
	public static void tearDown() {
		web.stop(0);
	}

	/**
	 * Creates the scanner's folder if needed and writes a black w by h PNG; every test depends on
	 * these sizes.
	 */
	static void page(File dir, String name, int w, int h) throws Exception {
		dir.mkdirs();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", new File(dir, name));
	}

	@Test
	public void listAndScanEveryPageToPdf() throws Exception {
		// Sources are listed as the folder names, in this order.
		assertEquals("{\"scanners\":[\"Scanner A\",\"Scanner B\"]}", applet.getScannerList(""));
		// With empty options the answer is a Base64 PDF holding one page for each image in the
		// folder, here three.
		byte[] pdf = Base64.getDecoder().decode(applet.scanAndReturn("Scanner A", "", ""));
		try (PDDocument doc = PDDocument.load(pdf)) {
			assertEquals(3, doc.getNumberOfPages());
		}
	}

	@Test
	public void unknownSourceScansOneImageFromTheDefaultOne() throws Exception {
		// An unknown source falls back to the default one and returns a single image; the 200 by
		// 300 size matches the pages of Scanner A, and setXResolution leaves the pixel size
		// unchanged.
		String jpg = applet.scanAndReturn("Nessuno", "", "{\"output\":\"jpg\",\"methodsSource\":[{\"setXResolution\":[300.0]}]}");
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(jpg)));
		assertEquals(200, img.getWidth());
		assertEquals(300, img.getHeight());
		// a format whose writer takes no compression quality
		String bmp = applet.scanAndReturn("Nessuno", "", "{\"output\":\"bmp\"}");
		assertEquals(200, ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(bmp))).getWidth());
	}

	@Test
	public void scanAndSendPostsTheFileAsAForm() throws Exception {
		String url = "http://localhost:" + web.getAddress().getPort() + "/upload";
		// scan posts the PDF and returns the server's answer as it is.
		assertEquals("{\"status\":\"OK\",\"message\":\"salvato\"}", applet.scan("Scanner B", "", "", url, "referto.pdf", "1234"));
		assertEquals("application/x-www-form-urlencoded", posted.get("Content-Type"));
		assertEquals("referto.pdf", posted.get("txtNomeAllegato"));
		assertEquals("1234", posted.get("IDEN_ANAG"));
		assertTrue(new String(Base64.getDecoder().decode(posted.get("FileBase64"))).startsWith("%PDF"));

		// fileParameterName names the field that carries the file, and the other keys are sent as
		// extra fields; the width 120 shows the image came from Scanner B.
		applet.scanGeneric("Scanner B", "", url, "{\"fileParameterName\":\"file\",\"TIPO\":\"ORIGINALE\"}", "{\"output\":\"png\"}");
		assertEquals("ORIGINALE", posted.get("TIPO"));
		assertEquals(120, ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(posted.get("file")))).getWidth());
	}

	@Test
	public void noScannerAnswersKo() throws Exception {
		String feeder = System.getProperty("jtwain.feeder");
		System.setProperty("jtwain.feeder", feeder + "-manca");
		try {
			// With no folder to scan, scan answers a string starting with KO$ instead of JSON.
			assertTrue(applet.scan("Scanner A", "", "", "http://localhost:1/", "f", "1").startsWith("KO$"));
			assertEquals("{\"scanners\":[]}", applet.getScannerList(""));
		} finally {
			System.setProperty("jtwain.feeder", feeder);
		}
	}

	@Test
	public void screenResolutionListsTheScreens() throws Exception {
		JSONObject screen = new JSONArray(applet.getScreenResolution()).getJSONObject(0);
		// Only the first screen is checked.
		assertTrue(screen.getInt("width") > 0 && screen.has("left") && screen.has("top"));
	}
}
