/*
 * Covers every screen with an undecorated, always-on-top, transparent window holding a
 * panelCapture, used to capture a screen area. setMaxSize must run before init for its limits to
 * reach the panels, because init copies them once. Each panel also receives this object, through
 * which the event manager set here is reachable. closeAll hides and disposes every window init
 * created.
 */
package it.zalderix.applet.image;

import it.zalderix.applet.base.Logger;
import it.zalderix.applet.image.components.panelCapture;
import it.zalderix.applet.image.event.iEventCapture;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

public class capture 
{
	/**
	 * Checked once per instance; on macOS each frame's root pane gets the Window.alpha client
	 * property.
	 */
	private final boolean _IS_MAC = System.getProperty("os.name").toLowerCase().startsWith("mac");
	private List<JFrame> list_window = null;
	private iEventCapture event = null;
	/**
	 * Set to 0 when setMaxSize gets text that is not an integer.
	 */
	private int maxWidth = 0;
	private int maxHeight = 0;
	
	public capture()
	{
		this.list_window = new ArrayList<>();
	}
	
	public void setEventManager(iEventCapture event)
	{
		this.event = event;
	}
	
	/**
	 * Each value is parsed on its own: setMaxSize("800", "abc") gives 800x0, and null also gives
	 * 0.
	 */
	public void setMaxSize(String width, String height)
	{
		try
		{
			this.maxWidth = Integer.valueOf(width);
		}
		catch(Exception e)
		{
			this.maxWidth = 0;
		}
		try
		{
			this.maxHeight = Integer.valueOf(height);
		}
		catch(Exception e)
		{
			this.maxHeight = 0;
		}
		
		Logger.writeInfo("Dimensioni impostate: "+this.maxWidth+"x"+this.maxHeight);
	}
	
	
	public iEventCapture getEventManager()
	{
		return this.event;
	}
	
	public void init() throws AWTException
	{
		Logger.writeInfo("S.O. : " + System.getProperty("os.name"));
		
		// One frame per screen device, placed at that screen's bounds so every monitor is covered.
		GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		for ( GraphicsDevice device: devices )
		{
			GraphicsConfiguration config = device.getDefaultConfiguration();
			Rectangle bounds = config.getBounds();
            JFrame frame = new JFrame( config );
            if(this._IS_MAC)
            {
            	frame.getRootPane().putClientProperty( "Window.alpha", 0.2f );
            }
            panelCapture panel = new panelCapture( config, this );
            
            frame.setUndecorated( true );
            frame.setAlwaysOnTop(true); 
            frame.setLocationRelativeTo(null);
            // EXIT_ON_CLOSE ends the whole JVM if any of these frames is closed.
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            // Fully transparent background; setLocation and setSize below place the frame exactly
            // over its screen, replacing the centring from setLocationRelativeTo.
            frame.setBackground(new Color(0,0,0,0));
            frame.setLocation( bounds.x, bounds.y );
            frame.setSize( bounds.width, bounds.height );
            /* Set max size */
            panel.setMaxSize(this.maxWidth, this.maxHeight);
            /* Init */
            panel.init();
            /* Add panel */
            frame.add(panel);
            /* Add on list */
            this.list_window.add(frame);
            /* Set visible */
            frame.setVisible(true);
		}
	}
	
	public void closeAll()
	{
		// Hides, then disposes each frame, releasing its native window resources.
		for(JFrame frame : this.list_window )
		{
			frame.setVisible(false);
			frame.dispose();
		}
	}
	
	
	
}
