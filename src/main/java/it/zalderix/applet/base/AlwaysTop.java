/*
 * Creates and disposes a borderless, always-on-top JFrame that covers the screen's usable area and
 * has a fully transparent background. createTransparentWin shows the frame at once.
 * disposeTransparentWin hides and releases a window and ignores null.
 */
package it.zalderix.applet.base;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JFrame;

/**
 * Classe per mantenere una finestra sempre in primo piano.
 */
public class AlwaysTop {
    public static Window createTransparentWin() {
        JFrame window = new JFrame();
        Rectangle screenRect = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();

        window.setUndecorated(true);
        window.setAlwaysOnTop(true);
        window.setLocationRelativeTo(null);
        // Closing this frame ends the whole JVM, not just the window.
        window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        window.setBackground(new Color(0, 0, 255, 0));
        // These two calls replace the centring done by setLocationRelativeTo, so the frame starts
        // at the usable area's top-left corner.
        window.setLocation(screenRect.x, screenRect.y);
        window.setSize(screenRect.width, screenRect.height);

        window.setVisible(true);
        
        return window;
    }
    
    /**
     * Dispone una l'istanza di java.awt.Window
     */
    public static void disposeTransparentWin(Window win) {
        if (win != null) {
            win.setVisible(false);
            win.dispose();
        }
    }

}
