/*
 * Exercises the started program over plain HTTP on its server port, and through its window. The
 * call helper sends a JSON list of methods and gets back a JSON array with one object per method,
 * in request order. An unknown method, or one that answers nothing, leaves an empty object in its
 * slot. Other tests move the window, change the log level, use the console menu and check that
 * requests from another origin are refused.
 */
package it.zalderix.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** ElcoWebStart as its main() starts it: window, applet and HTTP server on server_port. */
public class ElcoWebStartTest extends TestProgram {

	@BeforeClass
	public static void startProgram() throws Exception {
		start();
	}
	@Test
	public void httpCallRunsAppletMethodsAndSkipsUnknownOnes() throws Exception {
		// There are four methods and four answers, matched by position. Slot 1 is the unknown name
		// and slot 3 is getNPagine, and both are expected empty here.
		JSONArray r = call("call", "{\"methods\":[{\"GetLocalHostname\":[]},{\"nonEsiste\":[]},{\"getTmpPath\":[]},{\"getNPagine\":[1]}]}");
		// The host name is expected upper-cased.
		assertEquals(java.net.InetAddress.getLocalHost().getHostName().toUpperCase(), r.getJSONObject(0).getString("GetLocalHostname"));
		assertEquals(0, r.getJSONObject(1).length());
		assertEquals(System.getProperty("java.io.tmpdir"), r.getJSONObject(2).getString("getTmpPath"));
		assertEquals(0, r.getJSONObject(3).length());
	}

	@Test
	public void onlyTheApplicationsPagesCallMethods() throws Exception {
		java.net.http.HttpClient client = java.net.http.HttpClient.newHttpClient();
		java.net.URI uri = java.net.URI.create("http://localhost:" + port + "/?call=" + java.net.URLEncoder.encode("{\"methods\":[{\"getTmpPath\":[]}]}", "UTF-8"));
		// A request whose Origin header names another site gets 403. The same URI with the
		// server's own origin runs the call.
		java.net.http.HttpResponse<String> other = client.send(java.net.http.HttpRequest.newBuilder(uri).header("Origin", "http://altro.example").build(),
				java.net.http.HttpResponse.BodyHandlers.ofString());
		assertEquals(403, other.statusCode());
		java.net.http.HttpResponse<String> own = client.send(java.net.http.HttpRequest.newBuilder(uri).header("Origin", "http://localhost:" + port).build(),
				java.net.http.HttpResponse.BodyHandlers.ofString());
		assertEquals(System.getProperty("java.io.tmpdir"), new JSONArray(own.body()).getJSONObject(0).getString("getTmpPath"));
		// The websocket handshake is checked the same way. The failed future's cause is a
		// WebSocketHandshakeException carrying the 403 response.
		Throwable websocket = client.newWebSocketBuilder().header("Origin", "http://altro.example")
				.buildAsync(java.net.URI.create("ws://localhost:" + port + "/"), new java.net.http.WebSocket.Listener() { }).handle((ws, e) -> e.getCause()).join();
		assertEquals(403, ((java.net.http.WebSocketHandshakeException) websocket).getResponse().statusCode());
	}

	@Test
	public void hostIdentity() throws Exception {
		JSONArray r = call("call", "{\"methods\":[{\"GetLocalIp\":[]},{\"GetCanonicalHostname\":[]},{\"getSystemInfo\":[]},{\"getScreenResolution\":[]}]}");
		// The address may be dotted IPv4 or hex IPv6, with an optional zone after %.
		assertTrue(r.getJSONObject(0).getString("GetLocalIp").matches("[0-9.]+|[0-9a-f:%]+"));
		assertFalse(r.getJSONObject(1).getString("GetCanonicalHostname").isEmpty());
		String[] info = r.getJSONObject(2).getString("getSystemInfo").split("#");
		// An App part is expected in front of the machine description. The OS name therefore sits
		// in the second #-separated part, and at least five parts must be present.
		assertTrue(info[0].startsWith("App: ") && info[1].contains(System.getProperty("os.name")) && info.length >= 5);
		JSONObject screen = new JSONArray(r.getJSONObject(3).getString("getScreenResolution")).getJSONObject(0);
		assertTrue(screen.getInt("width") > 0 && screen.getInt("height") > 0);
	}

	@Test
	public void callNoAppletDrivesTheWindow() throws Exception {
		call("call_noapplet", "{\"methods\":[{\"setBounds\":[10,20,640,400]},{\"setAlwaysOnTop\":[true]}]}");
		// Running an empty task on the event thread and waiting for it lets window changes already
		// queued there finish before the frame is read.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(new java.awt.Rectangle(10, 20, 640, 400), frame.getBounds());
		assertTrue(frame.isAlwaysOnTop());
		// Always-on-top is switched off again so it does not carry over to later tests.
		call("call_noapplet", "{\"methods\":[{\"setAlwaysOnTop\":[false]}]}");
	}

	@Test
	public void logLevelChangesWhatLoggerPrints() throws Exception {
		JTextArea console = console();
		call("call", "{\"methods\":[{\"setLogError\":[]}]}");
		// At error level an info message must add nothing to the console, so the text length is
		// compared before and after.
		int before = console.getText().length();
		it.zalderix.applet.base.Logger.writeInfo("messaggio info nascosto");
		assertEquals(before, console.getText().length());
		call("call", "{\"methods\":[{\"setLogDebug\":[]}]}");
		it.zalderix.applet.base.Logger.writeDebug("messaggio debug visibile");
		assertTrue(console.getText().contains("DEBUG - messaggio debug visibile"));
	}

	@Test
	public void consoleMenuClearsTogglesAutoscrollAndMinimizes() throws Exception {
		JMenu menu = frame.getJMenuBar().getMenu(0);
		System.out.println("testo in console");
		item(menu, "Cancella").doClick();
		assertEquals("", console().getText());
		JMenuItem auto = item(menu, "Autoscroll Off");
		auto.doClick();
		assertEquals("Autoscroll On", auto.getText());
		auto.doClick();
		// Minimizza toggles visibility, so it is clicked a second time to restore the state the
		// other tests expect.
		boolean visible = frame.isVisible();
		item(menu, "Minimizza").doClick();
		assertEquals(!visible, frame.isVisible());
		item(menu, "Minimizza").doClick();
	}

	/**
	 * Finds a menu item by exact text and fails the test, naming that text, if none matches.
	 */
	static JMenuItem item(JMenu menu, String text) {
		for (int i = 0; i < menu.getItemCount(); i++)
			if (menu.getItem(i).getText().equals(text))
				return menu.getItem(i);
		throw new AssertionError(text);
	}
}
