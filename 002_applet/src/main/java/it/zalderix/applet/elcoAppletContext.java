package it.zalderix.applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;

class elcoAppletContext implements AppletContext {

    public elcoAppletContext() {
    }

    @Override
    public AudioClip getAudioClip(URL url) {
        throw new UnsupportedOperationException("Not supported yet.");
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

    @Override
    public void showDocument(URL url) {
        throw new UnsupportedOperationException("Not supported yet.");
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
