package it.zalderix.applet;

import fi.iki.elonen.NanoHTTPD;

import it.zalderix.applet.base.Logger;
import it.zalderix.applet.server.ElcoHTTPD;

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
import java.util.Properties;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class elcoNoApplet implements AppletStub
       {

    private final AppletContext appletContext;
    private final Properties parametri = new Properties();
    private final NanoHTTPD server;
    private final elcoApplet applet;
    private BasicService bs;
    private final JFrame ROOT_FRAME;

    public static void main(String[] args) throws Exception {
        
        elcoNoApplet noapplet = new elcoNoApplet(args);
        noapplet.init();
        noapplet.start();
        
    }
    

    /**
     * Senza elcoNoApplet.properties i parametri vengono letti dagli argomenti
     * da linea di comando, nella forma chiave=valore.
     * @param args 
     * @throws java.io.IOException 
     */
    public elcoNoApplet(String[] args) throws IOException {
        
        try{
            parametri.load(new FileReader("elcoNoApplet.properties"));
        }catch(FileNotFoundException fnfe){
            Logger.writeInfo("elcoNoApplet.properties non presente. Presumo di ottenere i parametri dal JNLP");
            for(String arg:args){
                String[] s_arg = arg.split("=");
                parametri.setProperty(s_arg[0], s_arg[1]);
            }
        }

        appletContext = new elcoAppletContext();
        applet = new elcoApplet();
        applet.setStub(this);
        ROOT_FRAME = new JFrame("AppStampa");
        ROOT_FRAME.add(applet);
        
        int server_port = Integer.parseInt(getParameter("noapplet.server_port","10400"));
        server = new ElcoHTTPD(server_port, this, applet);
                
    }
    
    public void setVisible(boolean visible){
        ROOT_FRAME.setVisible(visible);
    }

    public void setAlwaysOnTop(boolean visible){
        ROOT_FRAME.setAlwaysOnTop(visible);
    }

    public void setVisibleAOT(boolean visible){
        setVisible(visible);
        setAlwaysOnTop(visible);
    }

    public void setLocation(int x, int y){
        ROOT_FRAME.setLocation(x, y);
    }

    public void setSize(int x, int y){
        ROOT_FRAME.setSize(x, y);
    }

    public void setBounds(int x, int y,int w, int h){
        ROOT_FRAME.setBounds(x, y, w, h);
    }

    private void switchVisibility() {
        ROOT_FRAME.setVisible(!ROOT_FRAME.isVisible());
    }

    public void init() {

        JMenuBar menuBar = new JMenuBar();
            JMenu file = new JMenu("File");
                JMenuItem close = new JMenuItem("Chiudi");
                close.addActionListener(new ActionListener(){
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        System.exit(0);
                    }
                    
                });
            file.add(close);
        menuBar.add(file);

        ROOT_FRAME.setJMenuBar(menuBar);
        
        if(SystemTray.isSupported()){
            SystemTray tray = SystemTray.getSystemTray();
            
            // icona del tray: un solo pixel bianco
            BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_3BYTE_BGR);
            image.setRGB(0, 0, 0xffffff);
            
            PopupMenu popup = new PopupMenu("AppStampa");
                MenuItem default1 = new MenuItem("Ingrandisci/Minimizza");
                default1.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        switchVisibility();
                    }
                });
            popup.add(default1);
                MenuItem exit = new MenuItem("Chiudi");
                exit.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        System.exit(0);
                    }
                });
            popup.add(exit);
            TrayIcon trayIcon = new TrayIcon(image, "AppStampa", popup);
            
            trayIcon.setImageAutoSize(true);
            trayIcon.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    switchVisibility();
                }
                
            });
            try {
                tray.add(trayIcon);
            } catch (AWTException e) {
                Logger.writeError(e.getLocalizedMessage());
            }
        }
        
        applet.init();
        setSize(640,480);

    }

    public void start() throws IOException{
        boolean fault = false;
        try {
            applet.start();
            server.start();
        } catch (IOException ioe) {
            Logger.writeInfo("Gia' in esecuzione");
            fault = true;
        }finally{
            String browser = getParameter("noapplet.browser");
            if(browser!=null){
                String cmd = getParameter("noapplet.browser_"+browser);
                cmd = cmd.replaceAll("#URL#", getDocumentBase().toString());
                Runtime.getRuntime().exec(cmd);
            }
        }

        if(fault)
            System.exit(1);
            
    }

    public void stop() {
        applet.stop();
        server.stop();
    }

    @Override
    public boolean isActive() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    private BasicService getBasicService() throws UnavailableServiceException{
        if (bs == null)
            bs = (BasicService)ServiceManager.lookup("javax.jnlp.BasicService");
        return bs;
    }

    @Override
    public URL getDocumentBase() {
        URL url = null;
        try {
            url = new URL(getParameter("noapplet.documentBase"));
        } catch (MalformedURLException ex) {
            Logger.writeError(ex.getLocalizedMessage());
        }
        return url;
    }

    @Override
    public URL getCodeBase() {
        URL url;
        try {
            url = getBasicService().getCodeBase();
        } catch (Exception ex) {
            try {
                url = new URL(getParameter("noapplet.codeBase"));
            } catch (MalformedURLException ex1) {
                Logger.writeError(ex1.getLocalizedMessage());
                url = null;
            }
        }
        return url;
    }

    @Override
    public String getParameter(String key) {
        return parametri.getProperty(key);
    }

    public final String getParameter(String key, String def) {
        String val = getParameter(key);
        if(val == null)
            val = def;

        return val;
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
