package it.zalderix.applet;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWebSocketServer;
import fi.iki.elonen.WebSocket;

import it.zalderix.applet.base.CallMethods;
import it.zalderix.applet.base.Logger;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class elcoNoApplet implements AppletStub {

    private final AppletContext appletContext;
    private final Properties parametri = new Properties();
    private final NanoHTTPD server;
    private final elcoApplet applet;
    private BasicService basicService;
    private final JFrame ROOT_FRAME;

    public static void main(String[] args) throws Exception {
        elcoNoApplet app = new elcoNoApplet();
        app.init();
        app.start();
    }

    private String executeMethods(Map<String, String> parms, Map<String, String> files) {
        String method;
        Object o;
        if ((method = parms.get("call")) != null) {
            o = applet;
        } else {
            method = parms.get("call_noapplet");
            o = this;
        }
        return CallMethods.call(method, o).toString();
    }

    public elcoNoApplet() throws IOException {

// PARAMETRI //
        try {
            parametri.load(new FileReader("elcoNoApplet.properties"));
        } catch (FileNotFoundException fne) {
            Logger.writeInfo("elcoNoApplet.properties non presente. Presumo di ottenere i parametri dal JNLP");
        }

        appletContext = new elcoAppletContext();
        applet = new elcoApplet();
        applet.setStub(this);
        ROOT_FRAME = new JFrame("AppStampa");
        ROOT_FRAME.add(applet);

        int serverPort = Integer.parseInt(getParameter("noapplet.server_port", "10400"));
        if ("websocket".equalsIgnoreCase(getParameter("noapplet.modalita", "http"))) {
            server = new NanoWebSocketServer(serverPort) {
                @Override
                protected WebSocket openWebSocket(NanoHTTPD.IHTTPSession ihttps) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }
            };
        } else {
            server = new NanoHTTPD(serverPort) {
                @Override
                public Response serve(String uri, Method method, Map<String, String> headers, Map<String, String> parms, Map<String, String> files) {

                    Response r = new Response(Response.Status.OK, "text/plain", executeMethods(parms, files));

                    r.addHeader("Access-Control-Allow-Origin", elcoNoApplet.this.getParameter("noapplet.Access-Control-Allow-Origin", "*"));
                    return r;
                }
            };
        }
    }

    //WINDOWS
    public void setVisible(boolean visible) {
        ROOT_FRAME.setVisible(visible);
    }

    public void setAlwaysOnTop(boolean alwaysOnTop) {
        ROOT_FRAME.setAlwaysOnTop(alwaysOnTop);
    }

    public void setVisibleAOT(boolean isVisible) {
        this.setVisible(isVisible);
        this.setAlwaysOnTop(isVisible);
    }

    public void setLocation(int width, int height) {
        ROOT_FRAME.setLocation(width, height);
    }

    public void setSize(int width, int height) {
        ROOT_FRAME.setSize(width, height);
    }

    public void setBounds(int width, int height, int dimX, int dimY) {
        ROOT_FRAME.setBounds(width, height, dimX, dimY);
    }

    private void switchVisibility() {
        ROOT_FRAME.setVisible(!ROOT_FRAME.isVisible());
    }

    //WINDOWS FINE
    public void init() {

        final JMenuBar bar = new JMenuBar();

        JMenu menuFile = new JMenu("File");

        JMenuItem close = new JMenuItem("Chiudi");
        close.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                System.exit(0);
            }
        });

        menuFile.add(close);

        bar.add(menuFile);

        ROOT_FRAME.setJMenuBar(bar);

        //Controllo supporto icona nel sistema
        if (SystemTray.isSupported()) {
            //get the SystemTray instance
            SystemTray tray = SystemTray.getSystemTray();

            //Creo un immagine vuota, al 100%
            BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_3BYTE_BGR);
            bi.setRGB(0, 0, 0x00FFFFFF);

            //Popupmenu
            PopupMenu popup = new PopupMenu("AppStampa");

            //Tasto1 popup
            MenuItem showItem = new MenuItem("Ingrandisci/Minimizza");
            showItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    switchVisibility();
                }
            });
            popup.add(showItem);

            //Tasto2 popup
            MenuItem closeItem = new MenuItem("Chiudi");
            closeItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    System.exit(0);
                }
            });
            popup.add(closeItem);

            //creo la tray
            TrayIcon trayIcon = new TrayIcon(bi, "AppStampa", popup);

            //Ridimensiono autamaticamente l'immagine a 100%
            trayIcon.setImageAutoSize(true);
            trayIcon.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    switchVisibility();
                }
            });

            //Aggiungo l'icona alla traybar
            try {
                tray.add(trayIcon);
            } catch (AWTException ex) {
                Logger.writeError(ex.getLocalizedMessage());
            }
        }

        applet.init();
        setSize(640, 480);
    }

    public void start() throws IOException {
        boolean esistenza = false;
        try {
            applet.start();
            server.start();
        } catch (IOException ioe) {
            Logger.writeInfo("Gia' in esecuzione");
            esistenza = true;
        } finally {
            String browser = getParameter("noapplet.browser");
            if (browser != null) {
                browser = getParameter("noapplet.browser_" + browser).replaceAll("#URL#", this.getDocumentBase().toString());
                Runtime.getRuntime().exec(browser);
            }
        }
        if (esistenza) {
            System.exit(1);
        }
    }

    public void stop() {
        applet.stop();
        server.stop();
    }

    @Override
    public boolean isActive() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    private BasicService getBasicService() throws UnavailableServiceException {
        if (basicService == null) {
            basicService = (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
        }
        return basicService;
    }

    @Override
    public URL getDocumentBase() {
        URL u = null;
        try {
            u = new URL(getParameter("noapplet.documentBase"));
        } catch (MalformedURLException ex) {
            Logger.writeError(ex.getLocalizedMessage());
        }
        return u;
    }

    @Override
    public URL getCodeBase() {
        try {
            return getBasicService().getCodeBase();
        } catch (Exception lookupFailure) {
            // servizio JNLP non disponibile: uso il parametro
        }

        try {
            return new URL(getParameter("noapplet.codeBase"));
        } catch (MalformedURLException ex) {
            Logger.writeError(ex.getLocalizedMessage());
        }
        return null;
    }

    @Override
    public String getParameter(String arg0) {
        String ret = System.getProperty(arg0);
        if (ret == null) {
            ret = parametri.getProperty(arg0);
        }
        return ret;
    }

    public final String getParameter(String string, String defaultS) {
        String ret = getParameter(string);
        return ret != null ? ret : defaultS;
    }

    @Override
    public AppletContext getAppletContext() {
        return appletContext;
    }

    @Override
    public void appletResize(int i, int i1) {
        setSize(i, i1);
    }
}
