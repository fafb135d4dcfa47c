/*
 * Minimal AppletContext that only plays audio clips and handles showDocument for javascript: URLs,
 * whose script text goes to the pages linked by websocket; the other methods throw
 * UnsupportedOperationException. Its static block registers the javascript scheme with URL, which
 * a JVM allows once, so such URLs can be built before showDocument gets them.
 */
package it.zalderix.applet;

import it.zalderix.applet.server.ElcoWebSocket;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Enumeration;
import java.util.Iterator;

class elcoAppletContext implements AppletContext {

    static {
        // gli URL javascript: di CallJS sono script per la pagina, non risorse da aprire
        try {
            // Returning null for every other protocol keeps the JDK's own handlers; without this
            // factory new URL("javascript:...") throws MalformedURLException for an unknown
            // protocol.
            URL.setURLStreamHandlerFactory(protocol -> !"javascript".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    // Opening such a URL always fails, since it is only carried as script text.
                    throw new IOException("javascript: non si apre, si invia alla pagina");
                }
            });
        } catch (Error alreadySet) {
            // un altro host (es. Java Web Start) ha gia' il suo gestore
        }
    }

    public elcoAppletContext() {
    }

    @Override
    public AudioClip getAudioClip(URL url) {
        // Delegates to the static Applet loader, which needs no running applet.
        return Applet.newAudioClip(url);
    }

    @Override
    public Image getImage(URL url) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Applet getApplet(String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Enumeration<Applet> getApplets() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Uno script javascript: va alle pagine collegate via websocket
     */
    @Override
    public void showDocument(URL url) {
        // Any other scheme is refused; example: "javascript:refresh()" sends "refresh()" to the
        // pages.
        if (!"javascript".equals(url.getProtocol())) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
        ElcoWebSocket.sendToPages(url.toString().substring("javascript:".length()));
    }

    @Override
    public void showDocument(URL url, String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void showStatus(String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setStream(String key, InputStream stream) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public InputStream getStream(String key) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Iterator<String> getStreamKeys() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
