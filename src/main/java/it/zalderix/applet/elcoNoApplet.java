/*
 * Runs elcoApplet outside a browser. It acts as the applet's stub, puts the applet above a
 * read-only console in one frame, and runs an ElcoHTTPD server on a configurable port. The
 * constructor redirects System.out and System.err into the console, loads parameters from
 * elcoNoApplet.properties or, if that file is missing, from key=value arguments, and then builds
 * the frame and the server. main then calls init, which adds the menus and tray icon and starts
 * the server, and after that start, which initialises and starts the applet.
 */
package it.zalderix.applet;

import it.zalderix.applet.base.Logger;
import it.zalderix.applet.base.TextAreaOutputStream;
import it.zalderix.applet.server.ElcoHTTPD;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.AWTException;
import java.awt.GridLayout;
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
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The applet reads its parameters, code base and context from this object instead of from a
 * browser.
 */
public class elcoNoApplet implements AppletStub {
    public static void main(String[] args) throws Exception {
        elcoNoApplet noapplet = new elcoNoApplet(args);
        // init has to run first: it starts the server and ends the process with status 1 if that
        // fails, before the applet is touched.
        noapplet.init();
        noapplet.start();
    }
    private final AppletContext appletContext;
    private final Properties parametri;
    private final ElcoHTTPD server;
    private final elcoApplet applet;
    private final JFrame ROOT_FRAME = new JFrame("ElcoWebStart");
    private final JTextArea console = new JTextArea();
    /**
     * A single-element array, so TextAreaOutputStream and the menu listener share the autoscroll
     * flag by reference; autoscroll starts on.
     */
    private final boolean[] console_settings = new boolean[]{true};
    private final String title;
    /**
     * Looked up lazily by getBasicService and cached once found.
     */
    private BasicService bs;

    public elcoNoApplet() throws IOException {
        this(new String[0]);
    }

    /**
     * Senza elcoNoApplet.properties i parametri vengono letti dagli argomenti
     * da linea di comando, nella forma chiave=valore.
     * @param args 
     * @throws java.io.IOException 
     */
    public elcoNoApplet(String[] args) throws IOException {
        // Redirecting both streams first means that anything printed afterwards, including
        // messages during parameter loading, appears in the console.
        PrintStream ps = new PrintStream(new TextAreaOutputStream(console, console_settings));
        System.setOut(ps);
        System.setErr(ps);

        console.setEditable(false);

// PARAMETRI //
        // Cerco il file di properties
        parametri = new Properties();
        // Only FileNotFoundException switches to the argument fallback; other IOExceptions from
        // reading the file propagate out of the constructor.
        try (FileReader file = new FileReader("elcoNoApplet.properties")) {
            parametri.load(file);
        } catch (FileNotFoundException e) {
            Logger.writeInfo("elcoNoApplet.properties non presente. Presumo di ottenere i parametri dal JNLP");    
            // Presumo di essere in esecuzione via JNLP
            for (String param : args) {
                // Splits at the first '=' only, so "a=b=c" gives key a and value "b=c". Arguments
                // without '=' are ignored.
                String[] _param = param.split("=", 2);

                if (_param.length == 2)
                parametri.setProperty(_param[0], _param[1]);
            }
        }


        appletContext = new elcoAppletContext();
        applet = new elcoApplet();
        // The stub has to be set before the applet reads parameters or the code base in its init.
        applet.setStub(this);
        applet.setSize(0, 0);
        // in alto l'applet (visualizzatore PDF), in basso la console
        ROOT_FRAME.setLayout(new GridLayout(0, 1));
        ROOT_FRAME.add(applet);
        ROOT_FRAME.add(new JScrollPane(console));

        // The default port is 10400; a non-numeric server_port throws NumberFormatException out of
        // the constructor.
        int port = Integer.parseInt(getParameter("server_port", "10400"));
        server = new ElcoHTTPD(port, this, applet);

        title = "ElcoWebStart - port: " + port;
        ROOT_FRAME.setTitle(title);
    }
    //WINDOWS
    public void setVisible(boolean visible) {
        ROOT_FRAME.setVisible(visible);
    }
    public final void showConsole(boolean b) {
        if (console == null) {
            return;
        }

        console.setVisible(b);
    }
    public final void showApplet(boolean b) {
        if (applet == null) {
            return;
        }

        applet.setVisible(b);
    }
    public void setAlwaysOnTop(boolean b) {
        ROOT_FRAME.setAlwaysOnTop(b);
    }
    /**
     * Shows and pins the frame on top, or hides and unpins it, in one call.
     */
    public void setVisibleAOT(boolean b) {
        setVisible(b);
        setAlwaysOnTop(b);
    }
    public void setLocation(int x, int y) {
        ROOT_FRAME.setLocation(x, y);
    }
    public void setSize(int width, int height) {
        ROOT_FRAME.setSize(width, height);
    }
    public void setBounds(int x, int y, int width, int height) {
        ROOT_FRAME.setBounds(x, y, width, height);
    }
    /**
     * Inverte lo stato di visibilità dla JFrame radice
     */
    private void switchVisibility() {
        ROOT_FRAME.setVisible(!ROOT_FRAME.isVisible());
    }
    //WINDOWS FINE
    /**
     * Inizializzazione del frame e della tray
     */
    public void init() {
        /* Menubar personalizzata */
        JMenuBar menubar = new JMenuBar();
        JMenu menu = new JMenu("Menu");
        JMenuItem jmiAuto = new JMenuItem("Autoscroll Off");
        // The item's label names the action a click will perform, so it reads "Autoscroll Off"
        // while autoscroll is on.
        jmiAuto.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Inverto
                console_settings[0] = !console_settings[0];
                if (console_settings[0]) {
                    Logger.writeDebug("Autoscroll On");
                    jmiAuto.setText("Autoscroll Off");
                } else {
                    Logger.writeDebug("Autoscroll Off");
                    jmiAuto.setText("Autoscroll On");
                }
            }
        });
        menu.add(jmiAuto);

        JMenuItem jmiCancella = new JMenuItem("Cancella");
        jmiCancella.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                console.setText("");
            }
        });
        menu.add(jmiCancella);

        JMenuItem jmiMinimizza = new JMenuItem("Minimizza");
        jmiMinimizza.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                switchVisibility();
            }
        });
        menu.add(jmiMinimizza);
        JMenuItem jmiEsci = new JMenuItem("Esci");
        jmiEsci.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                System.exit(0);
            }
        });
        menu.add(jmiEsci);

        menubar.add(menu);
        ROOT_FRAME.setJMenuBar(menubar);

        //Controllo supporto icona nel sistema
        if (SystemTray.isSupported()) {
            //get the SystemTray instance
            SystemTray tray = SystemTray.getSystemTray();
            BufferedImage image;
            try {
                // The path is resolved from the classpath root through the context class loader.
                image = ImageIO.read(Thread.currentThread().getContextClassLoader().getResourceAsStream("images/icon_16.png"));
            } catch (IOException ex) {
                Logger.writeError("elcoNoApplet.init - lettura icona - " + ex.getMessage());
                // icona del tray: un solo pixel bianco
                image = new BufferedImage(1, 1, BufferedImage.TYPE_3BYTE_BGR);
                image.setRGB(0, 0, 16777215);
            }

            /* Creazione della PopupMenu */
            //Popupmenu
            PopupMenu popupMenu = new PopupMenu(title);

            //Tasto1 popup
            MenuItem jmiGraficaMinimizza = new MenuItem("Ingrandisci/Minimizza");
            jmiGraficaMinimizza.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    switchVisibility();
                }
            });
            popupMenu.add(jmiGraficaMinimizza);

            //Tasto2 popup
            MenuItem jmiGraficaEsci = new MenuItem("Esci");
            jmiGraficaEsci.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                  System.exit(0);
                }
            });
            popupMenu.add(jmiGraficaEsci);

            /* Creazione della TrayIcon */
            //creo la tray
            final TrayIcon ti = new TrayIcon(image, title, popupMenu);
            //Ridimensiono autamaticamente l'immagine a 100%
            ti.setImageAutoSize(true);
            // The tray icon's own action event toggles the frame, like the popup item does.
            ti.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    switchVisibility();
                }
            });

            //Aggiungo l'icona alla traybar
            try {
                tray.add(ti);
            } catch (AWTException ex) {
                Logger.writeError(ex.getLocalizedMessage());
            }
        }

        // The frame is sized here but stays hidden until start or a tray action shows it.
        setSize(800, 480);
        try {
            // Controllo se usare https
            if (getCodeBase() != null && "https".equalsIgnoreCase(getCodeBase().getProtocol())) {
                // HTTPS is used only when the code base, taken from JNLP or the codeBase
                // parameter, has the https scheme; the keystore is loaded from the classpath.
                server.makeSecure(ElcoHTTPD.makeSSLSocketFactory("/META-INF/elco.jks", "KEYSTORE_PASSWORD".toCharArray()), null);
            }
            // An IOException while starting, such as the port already being in use, is treated as
            // another instance running and ends the process with status 1.
            server.start();
        } catch (IOException ioe) {
            Logger.writeError("elcoNoApplet - init - " + ioe.getMessage());
            Logger.writeInfo("Gia' in esecuzione");

            System.exit(1);
        }
    }
    /**
     * Runs after init has started the server. The frame is shown here only when there is no system
     * tray to open it from.
     */
    public void start() throws IOException { 
        applet.init();
        applet.start();
        if (!SystemTray.isSupported()) {
            // senza tray la finestra e' l'unico accesso al programma
            setVisible(true);
        }
    }
    public void stop() {
        // The applet is stopped before the server.
        applet.stop();
        server.stop();
    }
    public boolean isActive() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    private BasicService getBasicService() throws UnavailableServiceException {
        if (bs == null) {
            // Outside Java Web Start the lookup throws UnavailableServiceException and bs stays
            // null, so every call tries the lookup again.
            bs = (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
        }
        return bs;
    }
    public URL getDocumentBase() {
        URL _ret = null;
        try {
            // A missing documentBase parameter makes the URL constructor throw
            // MalformedURLException, so an error is logged and null is returned.
            _ret = new URL(getParameter("documentBase"));
        }catch (MalformedURLException ex) {
            Logger.writeError(ex.getLocalizedMessage());
        }
        return _ret;
    }
    public URL getCodeBase() {
        try {
            // Any exception from the JNLP lookup falls back to the codeBase parameter; the result
            // is null when that parameter is missing or malformed.
            return getBasicService().getCodeBase();
        } catch (Exception ex) {
            // Presumo di usare le properties
            // servizio JNLP non disponibile: uso il parametro
            try {
                return new URL(getParameter("codeBase"));
            } catch (MalformedURLException ex2) {
                Logger.writeError(ex2.getLocalizedMessage());
            }

            return null;
        }
    }
    public String getParameter(String name) {
        return parametri.getProperty(name);
    }
    /**
     * Falls back only when the key is absent; an empty value is returned as it is.
     */
    public final String getParameter(String param, String defaultValue) {
        String retValue = getParameter(param);
        if (retValue == null) {
            return defaultValue;
        }
        return retValue;
    }
    public final void setParameter(String key, String value) {
        parametri.setProperty(key, value);
    }
    public AppletContext getAppletContext() {
        return appletContext;
    }
    public void appletResize(int width, int height) {
        // An applet resize request resizes the whole frame, console included.
        setSize(width, height);
    }
}
