/*
 * Stand-in for the browser's Java plug-in that hosts the applets NomeHostSmartCard and
 * NomeHostSmartCardLogOff: IcedTea-Web's javaws does not bring an applet to start() on this Java.
 * It is the applet's stub and context, runs init() and start(), and prints each document the applet
 * shows, i.e. its javascript: calls to the page.
 * Usage: java applethost.AppletHost <applet class> [documentBase]
 */
package applethost;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

public class AppletHost implements AppletStub, AppletContext {
	private final URL documentBase;

	AppletHost(URL documentBase) {
		this.documentBase = documentBase;
	}

	public static void main(String[] args) throws Exception {
		// the page's javascript: URLs, as the plug-in knows them
		URL.setURLStreamHandlerFactory(p -> !"javascript".equals(p) ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL u) {
				throw new UnsupportedOperationException(u.toString());
			}
		});
		Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		applet.setStub(new AppletHost(new URL(args.length > 1 ? args[1] : "http://localhost/")));
		applet.init();
		applet.start();
	}

	@Override
	public void showDocument(URL url) {
		System.out.println("showDocument: " + url);
	}

	@Override
	public void showDocument(URL url, String target) {
		showDocument(url);
	}

	@Override
	public void showStatus(String status) {
		System.out.println("showStatus: " + status);
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public URL getDocumentBase() {
		return documentBase;
	}

	@Override
	public URL getCodeBase() {
		return documentBase;
	}

	@Override
	public String getParameter(String name) {
		// Every parameter is null here, unlike the plug-in, which returns the value of the
		// applet's param tag.
		return null;
	}

	@Override
	public AppletContext getAppletContext() {
		return this;
	}

	@Override
	public void appletResize(int width, int height) {
	}

	@Override
	public AudioClip getAudioClip(URL url) {
		return null;
	}

	@Override
	public Image getImage(URL url) {
		return null;
	}

	@Override
	public Applet getApplet(String name) {
		return null;
	}

	@Override
	public Enumeration<Applet> getApplets() {
		return Collections.emptyEnumeration();
	}

	@Override
	public void setStream(String key, InputStream stream) {
	}

	@Override
	public InputStream getStream(String key) {
		return null;
	}

	@Override
	public Iterator<String> getStreamKeys() {
		return Collections.emptyIterator();
	}
}
