package it.zalderix.applet.server;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWebSocketServer;
import fi.iki.elonen.WebSocket;

import it.zalderix.applet.base.CallMethods;
import it.zalderix.applet.base.Logger;
import it.zalderix.applet.elcoApplet;
import it.zalderix.applet.elcoNoApplet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;

/**
 * Local HTTP and websocket server that lets pages call applet methods through the call or
 * call_noapplet parameter.
 */
public class ElcoHTTPD extends NanoWebSocketServer{
	private elcoApplet applet;
	private elcoNoApplet noapplet;

	public ElcoHTTPD(int port, elcoNoApplet noapplet, elcoApplet applet){
		super(port);
		this.noapplet = noapplet;
		this.applet = applet;
	}

	/**
	 * This constructor leaves noapplet and applet null.
	 */
	public ElcoHTTPD(String hostname, int port) {
		super(hostname, port);
	}

	@Override
	public Response serve(String uri, Method method, Map<String, String> headers, Map<String, String> parms, Map<String, String> files) {
		Response tor;
		// Requests with no parameters go to the parent's handling; any parameter turns the request
		// into a method call answered as plain text.
		if(parms.isEmpty())
			tor = super.serve(uri, method, headers, parms, files);
		else
			tor = new Response(Response.Status.OK, "text/plain", executeMethods(parms));
		// The CORS headers are added to both kinds of response.
		tor.addHeader("Access-Control-Allow-Origin", "*");
		tor.addHeader("Access-Control-Allow-Methods", "GET,PUT,POST,DELETE");
		tor.addHeader("Access-Control-Allow-Headers", "Content-Type");
		return tor;
	}

	@Override
	public Response serve(IHTTPSession session) {
		// The origin check runs before any dispatch, so it gates method calls and websocket
		// handshakes alike.
		if(!allowedOrigin(session.getHeaders()))
			return new Response(Response.Status.FORBIDDEN, "text/plain", "");
		return super.serve(session);
	}

	@Override
	protected WebSocket openWebSocket(IHTTPSession handshake) {
		return new ElcoWebSocket(handshake, noapplet, applet);
	}

	/**
	 * Chiamano i metodi, via HTTP o websocket, solo le pagine dell'applicazione (l'origine di codeBase
	 * o documentBase) e i client che non sono browser (nessuna Origin ne' Sec-Fetch-Site)
	 */
	private boolean allowedOrigin(Map<String, String> headers) {
		// NanoHTTPD stores header names in lower case, hence the lower-case keys.
		String origin = headers.get("origin");
		if (origin == null)
			return headers.get("sec-fetch-site") == null || headers.get("sec-fetch-site").equals("none");
		for (URL base : new URL[] { noapplet.getCodeBase(), noapplet.getDocumentBase() })
			if (base != null && origin.equalsIgnoreCase(base.getProtocol() + "://" + base.getAuthority()))
				return true;
		return false;
	}

	private String executeMethods(Map<String, String> params){
		String content = "";
		JSONArray arr;
		// call wins when both call and call_noapplet are present; with neither, the answer is
		// "[]".
		if((content = params.get("call")) != null)
			arr = CallMethods.call(content, applet);
		else if((content = params.get("call_noapplet")) != null)
			arr = CallMethods.call(content, noapplet);
		else
			arr = new JSONArray();

		return arr.toString();
	}

	/**
	 * Creates a SSLServerSocketFactory for HTTPS. Pass a loaded KeyStore and an array of loaded KeyManagers. These objects
	 * must properly loaded/initialized by the caller.
	 */
	public static SSLServerSocketFactory makeSSLSocketFactory(KeyStore loadedKeyStore, KeyManager[] keyManagers) throws IOException {
		SSLServerSocketFactory res = null;
		try {
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// The same key store also serves as the trust store.
			trustManagerFactory.init(loadedKeyStore);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(keyManagers, trustManagerFactory.getTrustManagers(), null);
			res = ctx.getServerSocketFactory();
		} catch (Exception e) {
			// Only the message is kept; the original cause is not attached.
			throw new IOException(e.getMessage());
		}
		return res;
	}

	/**
	 * Creates an SSLSocketFactory for HTTPS. Pass a loaded KeyStore and a loaded KeyManagerFactory. These objects must
	 * properly loaded/initialized by the caller.
	 */
	public static SSLServerSocketFactory makeSSLSocketFactory(KeyStore loadedKeyStore, KeyManagerFactory loadedKeyFactory)
			throws IOException {
		try {
			return makeSSLSocketFactory(loadedKeyStore, loadedKeyFactory.getKeyManagers());
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Creates an SSLSocketFactory for HTTPS. Pass the classpath path of a keystore (used as key and trust store) and its
	 * passphrase.
	 */
	public static SSLServerSocketFactory makeSSLSocketFactory(String keyAndTrustStoreClasspathPath, char[] passphrase) throws IOException {
		try {
			KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Class.getResourceAsStream resolves a path without a leading slash relative to the
			// NanoHTTPD package.
			InputStream keystoreStream = NanoHTTPD.class.getResourceAsStream(keyAndTrustStoreClasspathPath);

			if (keystoreStream == null) {
				throw new IOException("Unable to load keystore from classpath: " + keyAndTrustStoreClasspathPath);
			}

			try {
			keystore.load(keystoreStream, passphrase);
			} finally {
				keystoreStream.close();
			}
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagerFactory.init(keystore, passphrase);
			return makeSSLSocketFactory(keystore, keyManagerFactory);
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Create a secure (TLS) socket
	 * @param factory SSL factory
	 * @param enabledProtocols Array with the accepted TLS version (ie: {"TLSv1.2"});
	 */
	public void makeSecure(SSLServerSocketFactory factory, String[] enabledProtocols) {
		try {
			SSLServerSocket ss = (SSLServerSocket) factory.createServerSocket();
			// With null, every protocol the socket supports is enabled.
			if(enabledProtocols != null)
				ss.setEnabledProtocols(enabledProtocols);
			else
				ss.setEnabledProtocols(ss.getSupportedProtocols());
			ss.setUseClientMode(false);
			ss.setWantClientAuth(false);
			ss.setNeedClientAuth(false);
			// This replaces the parent's server socket, so the server then listens over TLS.
			myServerSocket = ss; //myServerSocket è di NanoHTTPD
		} catch (IOException e) {
			Logger.writeError("ElcoHTTPD.makeSecure - " + e.getLocalizedMessage());
		}
	}

}
