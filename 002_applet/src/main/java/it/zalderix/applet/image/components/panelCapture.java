package it.zalderix.applet.image.components;

import it.zalderix.applet.base.Base64;
import it.zalderix.applet.base.Logger;
import it.zalderix.applet.image.capture;

import java.awt.AWTException;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class panelCapture extends JComponent
{
	private final String _ID_FILE_TYPE = "jpg";
	private final boolean _IS_MAC = System.getProperty("os.name").toLowerCase().startsWith("mac");
	private Robot screen_cam = null;
	private BufferedImage image_captured = null;
	private GraphicsConfiguration configuration_graphics = null;
	private Rectangle area_selected = null;
	private capture capture_center = null;
	private int maxWidth = 0;
	private int maxHeight = 0;
	

	public panelCapture(GraphicsConfiguration con_graph, capture center)throws AWTException
	{
		this.screen_cam = new Robot( con_graph.getDevice() ); // used to take screenshot
		this.configuration_graphics = con_graph;
		this.capture_center = center;
	}

	private BufferedImage captureImage(Rectangle area) throws AWTException
	{
		if(area!=null)
			return this.screen_cam.createScreenCapture(area); // creates screenshot
		else
			return this.screen_cam.createScreenCapture(new Rectangle( Toolkit.getDefaultToolkit().getScreenSize())); // creates screenshot
	}
	
	private BufferedImage captureImage() throws AWTException
	{
		return this.captureImage(this.area_selected);
	}
	
	void refresh_area_select()
	{
		super.repaint();
	}

	public void init() 
	{
		final panelCapture panel = this;
		final boolean[] mouse_pressed = { false };

		/* doppio click: cattura; click destro: annulla */
		super.addMouseListener( new MouseListener()
		{
			public void mouseEntered( MouseEvent e ) {}
			public void mouseExited( MouseEvent e ) {}

			public void mouseClicked( MouseEvent e )
			{
				if ( e.getClickCount() == 2 && !e.isConsumed())
				{
					e.consume();
					try 
					{
						panelCapture.this.image_captured = panelCapture.this.captureImage();
						if(panelCapture.this.capture_center.getEventManager() != null)
							panelCapture.this.capture_center.getEventManager().capturedImage(panelCapture.this.getImageBase64());
						/*Close all*/
						panelCapture.this.capture_center.closeAll();
					} 
					catch (AWTException e1) 
					{
						Logger.writeError("panelCapture - init "+e1.getMessage());
					}
					catch (IOException e1) 
					{
						Logger.writeError("panelCapture - init "+e1.getMessage());
					}
					catch (Exception e1) 
					{
						Logger.writeError("panelCapture - init "+e1.getMessage());
					}
				}
				else if ( SwingUtilities.isRightMouseButton(e) == true )
				{
					if(panelCapture.this.capture_center.getEventManager() != null)
						panelCapture.this.capture_center.getEventManager().cancelByUser();
					/*Close all*/
					panelCapture.this.capture_center.closeAll();
				}
			}
			
			public void mousePressed( MouseEvent e )
			{
				mouse_pressed[ 0 ] = true;
			}
			
			public void mouseReleased( MouseEvent e )
			{
				mouse_pressed[ 0 ] = false;
			}
		} );
		
		super.addMouseMotionListener( new MouseMotionAdapter()
		{
			Point start = new Point();

			@Override
			public void mouseMoved( MouseEvent e )
			{
				start = e.getPoint();
				if ( mouse_pressed[ 0 ] )
				{
					panel.refresh_area_select();
				}
			}

			@Override
			public void mouseDragged( MouseEvent e )
			{
				Point end = e.getPoint();
				if ( end.x >= start.x )
					panelCapture.this.area_selected = new Rectangle( start, new Dimension( end.x - start.x, end.y - start.y ) );
				panel.refresh_area_select();
			}
		} );
	}

	public void setMaxSize(int width, int height)
	{
		this.maxWidth = width;
		this.maxHeight = height;
	}
	
	public String getImageBase64() throws Exception
	{
		String encImg = null;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		/* Controllo ridimensionamento*/
		Logger.writeInfo("Controllo per il ridimensionamento.");
		if( this.maxWidth > 0 || this.maxHeight > 0)
		{
			int larghezzaOriginale = this.image_captured.getWidth();
			int altezzaOriginale =  this.image_captured.getHeight();
			
			int nuovaLarghezza = larghezzaOriginale;
			int nuovaAltezza = altezzaOriginale;
			if(this.maxHeight > 0 && this.maxHeight < nuovaAltezza )
			{
				nuovaAltezza = this.maxHeight;
				nuovaLarghezza = (nuovaAltezza*nuovaLarghezza)/altezzaOriginale;
			}
			if(this.maxWidth > 0 && this.maxWidth < nuovaLarghezza )
			{
				int larghezzaTemp = nuovaLarghezza;
				nuovaLarghezza = this.maxWidth;
				nuovaAltezza = (nuovaLarghezza*nuovaAltezza)/larghezzaTemp;
			}
			
			Logger.writeInfo("Dimensioni originali: "+larghezzaOriginale+"x"+altezzaOriginale);
			Logger.writeInfo("Dimensioni nuove: "+nuovaLarghezza+"x"+nuovaAltezza);
			Image appoggio = this.image_captured.getScaledInstance(nuovaLarghezza, nuovaAltezza,Image.SCALE_SMOOTH);
			this.image_captured = new BufferedImage( nuovaLarghezza, nuovaAltezza, BufferedImage.TYPE_INT_RGB );
			
			this.image_captured.getGraphics().drawImage(appoggio, 0, 0, null);
		}
		
		
		ImageIO.write( this.image_captured, this._ID_FILE_TYPE, bout );
		encImg = Base64.Encode( bout.toByteArray() );
		bout.close();
		return encImg;
	}
	
	public void saveImage(File output) throws IOException
	{
		ImageIO.write( this.image_captured, this._ID_FILE_TYPE, output );
	}
	
	public void saveImage(String output) throws IOException
	{
		this.saveImage(new File(output));
	}
	
	@Override
	public void paint( Graphics g )
	{
		Graphics2D g2 = (Graphics2D) g;
		Rectangle bounds = this.configuration_graphics.getBounds();
		g2.clearRect( 0, 0, bounds.width, bounds.height );
		if(this._IS_MAC)
		{
			g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 0.3f ) );
			g2.setColor( Color.DARK_GRAY );
		}
		else
			g2.setColor( new Color( 255, 255, 255, 30 ) );
		g2.fillRect( 0, 0, bounds.width , bounds.height );

		if ( area_selected != null )
		{
			g2.clearRect( area_selected.x, area_selected.y, area_selected.width, area_selected.height );
			g2.setColor( Color.LIGHT_GRAY );
			g2.drawRect( area_selected.x - 1, area_selected.y - 1, area_selected.width + 1, area_selected.height + 1 );
		}
		g2.dispose();
	}
	
	
}
