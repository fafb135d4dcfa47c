/*
 * JUnit tests that drive the applet through loading a PDF from a file, a URL, a data URL or raw
 * bytes, then browsing it, reading its text, rendering its pages and printing it to a CUPS queue.
 * setUp builds one two-page PDF, keeps it in memory and in a temporary file, and serves a
 * CMS-wrapped copy of it from a local HTTP server. Print results are checked without paper: each
 * print is followed by a wait for a new .prn file in the spool folder, and that file's PostScript
 * is searched for page markers and options. Settings a test changes on the applet, such as copies
 * or disableChangeHandler, are put back by the test itself or by changeHandlerOn.
 */
package it.zalderix.applet.stampa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gnostice.pdfone.PdfViewer;
import com.sun.net.httpserver.HttpServer;

import it.zalderix.applet.TestProgram;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Opening, viewing, reading and printing PDFs through the applet of ElcoWebStart (PDFOne stand-in, CUPS queue ElcoPrinter). */
public class PdfJobsTest extends TestProgram {
	/**
	 * The tests see what was printed only by comparing this folder's .prn listing before and after
	 * a print call.
	 */
	static final File SPOOL = new File("/var/spool/elco-printer");
	static byte[] pdf;
	static File pdfFile;
	static HttpServer web;
	/**
	 * The tests read the applet's calls to the page through this object, with script and next.
	 */
	static Page page;

	@BeforeClass
	public static void setUp() throws Exception {
		start();
		pdf = twoPages();
		pdfFile = File.createTempFile("due", ".pdf");
		Files.write(pdfFile.toPath(), pdf);
		// With the second argument true the PDF is encapsulated, and no signers are added, so the
		// .p7m is a CMS envelope around the same bytes that
		// openFromUrlUnwrapsP7mAndReportsFailures expects back byte for byte.
		byte[] p7m = new CMSSignedDataGenerator().generate(new CMSProcessableByteArray(pdf), true).getEncoded();
		// Port 0 lets the system pick a free port, which the tests read back through
		// web.getAddress().getPort().
		web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Only this path has a context, so any other path, such as /manca.pdf, gets the server's
		// 404.
		web.createContext("/doc.pdf.p7m", x -> {
			x.sendResponseHeaders(200, p7m.length);
			x.getResponseBody().write(p7m);
			x.close();
		});
		web.start();
		page = new Page();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		web.stop(0);
		page.close();
	}

	@Before
	public void changeHandlerOn() {
		// openFromDataUrls turns the handler off, and JUnit fixes no test order, so each test
		// starts with it switched back on.
		noapplet.setParameter("disableChangeHandler", "false");
	}

	static PdfViewer viewer() {
		return find(applet, PdfViewer.class);
	}

	static File[] jobs() {
		return SPOOL.listFiles((dir, name) -> name.endsWith(".prn"));
	}

	static File newJob(File[] before) throws InterruptedException {
		// Polls up to 100 times every 100 ms, about 10 s, and returns the first .prn file missing
		// from the earlier listing; File equality is by path.
		for (int i = 0; i < 100; i++) {
			for (File f : jobs())
				if (!java.util.Arrays.asList(before).contains(f))
					return f;
			Thread.sleep(100);
		}
		throw new AssertionError("nessun lavoro arrivato in " + SPOOL);
	}

	static int pages(File job) throws Exception {
		// ISO-8859-1 maps each byte to one char, so binary data cannot break the decoding; split
		// yields one more part than there are markers, so a two-page job gives 3 parts and returns
		// 2.
		return new String(Files.readAllBytes(job.toPath()), "ISO-8859-1").split("%%Page: ").length - 1;
	}

	@Test
	public void openFromFileAndBrowse() throws Exception {
		applet.setSrcFromFile(pdfFile.getPath());
		// With the change handler on, loading a file makes the applet call documentChangeHandler
		// on the page with the file's path.
		assertEquals("NS_FENIX_PRINT.documentChangeHandler('" + pdfFile.getPath() + "')", page.script("NS_FENIX_PRINT"));
		assertArrayEquals(pdf, applet.getByteArray_Documento());
		assertEquals(it.zalderix.applet.base.MD5.getMD5(pdf), applet.getMD5_Documento());
		assertEquals("2", applet.getNPagine());
		assertEquals(2, applet.getPageCount());
		applet.PageDown();
		assertEquals(2, viewer().getCurrentPage());
		// A PageDown past the last page and setPagina(7) on a two-page document must both leave
		// the viewer on page 2.
		applet.PageDown();
		applet.setPagina(7);
		assertEquals(2, viewer().getCurrentPage());
		applet.PrimaPagina();
		// PageUp on the first page keeps the viewer on page 1.
		applet.PageUp();
		assertEquals(1, viewer().getCurrentPage());
		applet.UltimaPagina();
		assertEquals(2, viewer().getCurrentPage());
		applet.setZoom(150.0);
		applet.ZoomIn();
		applet.ZoomOut(40.0);
		// The expected 120 is 150, plus ZoomIn's step, minus 40, which holds for a step of 10:
		// 150, then 160, then 120.
		assertEquals(120.0, viewer().getZoom(), 0.001);
		applet.RuotaOrario();
		applet.RuotaAntiOrario(180);
		// The expected 270 is -90 taken modulo 360, as one clockwise step of 90 followed by 180
		// the other way gives.
		assertEquals(270, viewer().getRotationAngle());
		assertEquals("Pagina uno Pagina due", applet.getDocumentPlainText());
	}

	@Test
	public void imagesOfThePages() throws Exception {
		applet.setMQPdf(pdf);
		// The arguments ask for page 2, cut from 0,0, at 306 pixels wide; the expected height of
		// 396 is what a page in 612:792 proportions gives at that width, 0.5 times 792.
		JSONObject one = new JSONObject(applet.getImageBase64FromPDF(2, 0, 0, 306, "png"));
		BufferedImage img = ImageIO.read(new java.io.ByteArrayInputStream(Base64.getDecoder().decode(one.getJSONArray("message").getString(0))));
		assertEquals(306, img.getWidth());
		assertEquals(396, img.getHeight());
		// Passing no page asks for every page, one image each, so the two-page document gives two
		// entries in message.
		assertEquals(2, new JSONObject(applet.getAllImageBase64FromPDF(0, 0, 100, "jpg")).getJSONArray("message").length());
	}

	@Test
	public void openFromUrlUnwrapsP7mAndReportsFailures() throws Exception {
		String base = "http://localhost:" + web.getAddress().getPort();
		JSONObject ok = new JSONObject(applet.setSrcFromUrl(base + "/doc.pdf.p7m"));
		assertEquals("OK", ok.getString("status"));
		assertArrayEquals(pdf, applet.getByteArray_Documento());
		page.script("NS_FENIX_PRINT");
		// The 404 gives status KO, and the earlier document is dropped rather than kept.
		JSONObject ko = new JSONObject(applet.setSrcFromUrl(base + "/manca.pdf"));
		assertEquals("KO", ko.getString("status"));
		assertNull(applet.getByteArray_Documento());
	}

	@Test
	public void openFromDataUrls() throws Exception {
		// With the handler off, loading sends nothing to the page, so the next call that
		// page.next() returns is the one CallJS makes.
		noapplet.setParameter("disableChangeHandler", "true");
		applet.setSrcFromDataUrl("data:application/pdf;base64," + Base64.getEncoder().encodeToString(pdf));
		assertArrayEquals(pdf, applet.getByteArray_Documento());
		applet.CallJS("segnale()");
		assertEquals("segnale()", page.next());

		// an image becomes a one-page PDF for printing; the viewer and the applet's document are left empty
		BufferedImage red = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(red, "png", png);
		applet.setSrcFromDataUrl("data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
		assertNull(applet.getByteArray_Documento());
		File[] before = jobs();
		assertTrue(applet.print("ElcoPrinter", "{\"copies\":1}"));
		// The image has no document of its own in the applet, yet printing still sends the one
		// page built from it.
		assertEquals(1, pages(newJob(before)));
	}

	@Test
	public void printRangeCopiesAndTrayOnTheCupsQueue() throws Exception {
		applet.setMQPdf(pdf);
		// Each tray appears as the queue's name, a tab and the tray's name, after the plain queue
		// entry.
		assertEquals("{\"printers\":[\"ElcoPrinter\",\"ElcoPrinter\\tCassetto 1\",\"ElcoPrinter\\tCassetto 2\"]}", applet.getPrinterList());
		assertEquals("ElcoPrinter", applet.getDefaultPrinterName());
		File[] before = jobs();
		assertTrue(applet.print("ElcoPrinter", "{\"range\":\"2-2\",\"copies\":2}"));
		File job = newJob(before);
		assertEquals(1, pages(job));
		// Copies arrive as a PostScript setting rather than as repeated pages, so the job still
		// counts one page.
		assertTrue(new String(Files.readAllBytes(job.toPath()), "ISO-8859-1").contains("/NumCopies 2"));

		before = jobs();
		// A tab-separated name picks the tray, and Cassetto 2 must reach the job as the queue's
		// Lower input slot.
		assertTrue(applet.print("ElcoPrinter\tCassetto 2", "{\"range\":\"1\"}"));
		assertTrue(new String(Files.readAllBytes(newJob(before).toPath()), "ISO-8859-1").contains("*InputSlot Lower"));

		applet.setNCopie(3);
		before = jobs();
		// An empty name and null options print the whole document on the default queue, with the
		// copies set by setNCopie.
		assertTrue(applet.print("", null));
		job = newJob(before);
		assertEquals(2, pages(job));
		assertTrue(new String(Files.readAllBytes(job.toPath()), "ISO-8859-1").contains("/NumCopies 3"));
		// Puts copies back to 1 for the tests that run after this one.
		applet.setNCopie(1);
	}

	@Test
	public void printRefusesUnknownPrinterAndNoDocument() throws Exception {
		applet.setMQPdf(pdf);
		File[] before = jobs();
		assertFalse(applet.print("NonEsiste", "{}"));
		// A file that does not exist clears the document and the page count, so the following
		// print must refuse.
		applet.setSrcFromFile(pdfFile.getPath() + ".manca");
		assertNull(applet.getByteArray_Documento());
		assertEquals("0", applet.getNPagine());
		assertFalse(applet.print("ElcoPrinter", "{}"));
		// Waits long enough for a job sent by mistake to reach the spool before the counts are
		// compared.
		Thread.sleep(1000);
		assertEquals(before.length, jobs().length);
	}

	@Test
	public void brokenBytesLeaveNoDocument() throws Exception {
		applet.setMQPdf("non sono un pdf".getBytes());
		assertNull(applet.getByteArray_Documento());
		assertEquals("0", applet.getNPagine());
	}

	@Test
	public void printOnShowsThePrintDialogAndPrintsWhenConfirmed() throws Exception {
		applet.setMQPdf(pdf);
		File[] before = jobs();
		// printOn blocks while its dialog is open, so it runs on its own thread while this one
		// clicks the dialog's Print button.
		Thread printing = new Thread(() -> applet.printOn("{\"methods\":[{\"setCopies\":[1]}]}", false));
		printing.start();
		AbstractButton print = null;
		// Polls up to 100 times every 100 ms for a showing Dialog with a Print button; if none
		// appears, print stays null and doClick throws, which fails the test.
		for (int i = 0; i < 100 && print == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing())
					for (AbstractButton b : buttons(w))
						if ("Print".equals(b.getText()))
							print = b;
		}
		print.doClick();
		// Waits at most 10 s for printOn to return; newJob then polls on its own.
		printing.join(10000);
		assertEquals(2, pages(newJob(before)));
		JSONObject settings = new JSONObject(applet.getInfoSettingPagePrinter());
		assertEquals("ElcoPrinter", settings.getJSONObject("settings").getString("printerDefault"));
		// The copies set through the methods option are read back under handlings.
		assertEquals(1, settings.getJSONObject("handlings").getInt("copies"));
	}

	static java.util.List<AbstractButton> buttons(java.awt.Container c) {
		// Walks the container depth first, collecting buttons at every nesting level.
		java.util.List<AbstractButton> all = new java.util.ArrayList<AbstractButton>();
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof AbstractButton)
				all.add((AbstractButton) child);
			if (child instanceof java.awt.Container)
				all.addAll(buttons((java.awt.Container) child));
		}
		return all;
	}
}
