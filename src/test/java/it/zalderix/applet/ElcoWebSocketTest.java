/*
 * Drives the running program through its websocket endpoint the way a browser page would, using
 * the Page helper. A frame starting with call= reaches the applet and call_noapplet= reaches the
 * window, while any other frame gets an empty array. Scripts pushed by CallJS must reach every
 * open page. A second instance started on a TLS port must answer both a plain HTTPS call and a wss
 * connection.
 */
package it.zalderix.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;

/** Pages connected to ElcoWebStart by websocket: calls, scripts sent back by CallJS, HTTPS. */
public class ElcoWebSocketTest extends TestProgram {

	@BeforeClass
	public static void startProgram() throws Exception {
		start();
	}

	@Test
	public void textFramesCallTheAppletOrTheWindow() throws Exception {
		Page page = new Page();
		assertEquals(applet.GetLocalHostname(), new JSONArray(page.send("call={\"methods\":[{\"GetLocalHostname\":[]}]}")).getJSONObject(0).getString("GetLocalHostname"));
		assertEquals("[{}]", page.send("call_noapplet={\"methods\":[{\"showConsole\":[true]}]}"));
		// A frame without a recognised prefix is still answered, with an empty JSON array.
		assertEquals("[]", page.send("ciao"));
		page.close();
		// Closing completes asynchronously, so the test waits before looking for the closing line
		// in the console.
		Thread.sleep(500);
		assertTrue(console().getText().contains("chiusura websocket: fine"));
	}

	@Test
	public void callJsReachesEveryConnectedPage() throws Exception {
		Page first = new Page(), second = new Page();
		// pages that send nothing for longer than NanoHTTPD's read timeout stay connected
		Thread.sleep(fi.iki.elonen.NanoHTTPD.SOCKET_READ_TIMEOUT + 1000);
		applet.CallJS("alert('ciao')");
		assertEquals("alert('ciao')", first.script("alert"));
		assertEquals("alert('ciao')", second.script("alert"));
		first.close();
		second.close();
	}

	@Test
	public void httpsServesCallsAndWebsocketsOverTls() throws Exception {
		int tlsPort = freePort();
		String base = "https://localhost:" + tlsPort + "/";
		java.io.PrintStream out = System.out, err = System.err;
		// System.out and System.err are saved before the second instance is launched and put back
		// after it. This keeps the rest of the run's output from staying wherever the launch may
		// have redirected it.
		elcoNoApplet secure = launch(tlsPort, "codeBase=" + base, "documentBase=" + base);
		System.setOut(out);
		System.setErr(err);
		SSLContext trustAll = SSLContext.getInstance("TLS");
		trustAll.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String s) {
			}

			public void checkServerTrusted(X509Certificate[] c, String s) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		HttpsURLConnection https = (HttpsURLConnection) new URL(base + "?call=" + URLEncoder.encode("{\"methods\":[{\"getTmpPath\":[]}]}", "UTF-8")).openConnection();
		https.setSSLSocketFactory(trustAll.getSocketFactory());
		try (InputStream in = https.getInputStream()) {
			assertEquals("[{\"getTmpPath\":\"" + System.getProperty("java.io.tmpdir") + "\"}]", new String(in.readAllBytes()));
		}
		// Besides the body, the HTTPS answer must carry the CORS headers: any origin, and
		// Content-Type as an allowed request header.
		assertEquals("*", https.getHeaderField("Access-Control-Allow-Origin"));
		assertEquals("Content-Type", https.getHeaderField("Access-Control-Allow-Headers"));
		Page page = new Page(HttpClient.newBuilder().sslContext(trustAll).build(), "wss://localhost:" + tlsPort + "/");
		assertEquals("[{\"getTmpPath\":\"" + System.getProperty("java.io.tmpdir") + "\"}]", page.send("call={\"methods\":[{\"getTmpPath\":[]}]}"));
		page.close();
		// Stopping the second instance releases its TLS port for later tests.
		secure.stop();
	}
}
