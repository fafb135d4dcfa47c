/*
 * A full-screen Swing overlay for one screen lets the user drag out a rectangle and dims
 * everything outside it. A double click grabs that area with a Robot, optionally scales it down,
 * encodes it as JPEG Base64, passes it to the capture object's event manager and calls closeAll; a
 * right click cancels instead. init() must be called to register the mouse listeners. The drag
 * listener, paint and captureImage all share area_selected.
 */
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

public class panelCapture extends JComponent {

	/**
	 * Parsed as a double, so "1.8" gives 1.8 and "11" gives 11.0, and both count as later than
	 * 1.7.
	 */
	private static final double _JAVA_VERSION = Double.valueOf(System.getProperty("java.specification.version"));
	private final String _ID_FILE_TYPE="jpg";
	/**
	 * Chooses the veil style used in paint.
	 */
	private final boolean _IS_MAC = (System.getProperty("os.name").toLowerCase().startsWith("mac"));
	private Robot screen_cam = null;
	private BufferedImage image_captured = null;
	private GraphicsConfiguration configuration_graphics = null;
	/**
	 * Selection in panel coordinates. It stays null until the first drag, and null means the whole
	 * screen size is captured.
	 */
	private Rectangle area_selected = null;
	private capture capture_center = null;
	/**
	 * Zero means no limit on that dimension in getImageBase64.
	 */
	private int maxWidth = 0, maxHeight = 0;

	public panelCapture(GraphicsConfiguration gc, capture capture_center) throws AWTException {
		super();
		this.screen_cam = new Robot(gc.getDevice()); // used to take screenshot
		this.configuration_graphics = gc;
		this.capture_center = capture_center;
	}

	private BufferedImage captureImage(Rectangle area) throws AWTException {
		/*
		 * Con Java successivo alla 1.7 l'area selezionata viene spostata
		 * sull'origine dello schermo associato a questo pannello.
		 */
		if (area != null) {
			// The copy keeps the screen offset out of area_selected, which paint keeps drawing in
			// panel coordinates.
			area = new Rectangle(area); // la selezione resta quella del pannello
			// Adds this screen's origin. For example, panel point (10,20) on a screen whose bounds
			// start at x=1920 becomes (1930,20).
			if (_JAVA_VERSION > 1.7) {
				area.x += configuration_graphics.getBounds().getX();
				area.y += configuration_graphics.getBounds().getY();
			}
			return screen_cam.createScreenCapture(area); // creates screenshot
		}

		// Without a selection, captures from 0,0 at the default toolkit screen size, with no
		// screen offset added.
		return screen_cam.createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize())); // creates screenshot
	}

	private BufferedImage captureImage() throws AWTException {
		return captureImage(this.area_selected);
	}

	/**
	 * Ridisegna il frame col rettangolo di selezione durante il dragged
	 */
	void refresh_area_select() {
		super.repaint();
	}

	public void init() {
		// A one-element array lets both anonymous listeners share and change the flag.
		final boolean[] mouseIsDown = { false };
		/* doppio click: cattura; click destro: annulla */
		super.addMouseListener(new MouseListener() {

			@Override
			public void mouseReleased(MouseEvent e) {
				mouseIsDown[0] = false;
			}

			@Override
			public void mousePressed(MouseEvent e) {
				mouseIsDown[0] = true;
			}

			@Override
			public void mouseExited(MouseEvent e) {
				// Do nothing
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				// Do nothing
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				// The isConsumed check stops the same double click from being handled twice.
				if (e.getClickCount() == 2 && !e.isConsumed()) {
					e.consume();
					try {
						image_captured = captureImage();
						// The event manager may be null, and closeAll is still called.
						if (capture_center.getEventManager() != null)
							capture_center.getEventManager().capturedImage(getImageBase64());
						/*Close all*/
						capture_center.closeAll();
					} catch (AWTException awtEx) {
						// Any failure is only logged. closeAll is then skipped, because it sits
						// inside the try.
						Logger.writeError("panelCapture - init " + awtEx.getMessage());
					} catch (IOException ioEx) {
						Logger.writeError("panelCapture - init " + ioEx.getMessage());
					} catch (Exception ex) {
						Logger.writeError("panelCapture - init " + ex.getMessage());
					}
				} else if (SwingUtilities.isRightMouseButton(e)) {
					if (capture_center.getEventManager() != null)
						capture_center.getEventManager().cancelByUser();
					capture_center.closeAll();
				}
			}
		});
		super.addMouseMotionListener(new MouseMotionAdapter() {
			// mouseMoved keeps updating this point, so a drag is anchored at the last position
			// seen before the button was pressed.
			Point start = new Point();
			@Override
			public void mouseMoved(MouseEvent e) {
				start = e.getPoint();
				if(mouseIsDown[0])
					refresh_area_select();
			}
			@Override
			public void mouseDragged(MouseEvent e) {
				Point end = e.getPoint();
				
				if(!end.equals(start)){ // trascinando in qualsiasi direzione: il rettangolo tra i due punti
					// Normalises any drag direction. For example, start (100,80) and end (40,120)
					// give x=40, y=80, w=60, h=40.
					area_selected = new Rectangle(Math.min(start.x, end.x), Math.min(start.y, end.y), Math.abs(end.x - start.x), Math.abs(end.y - start.y));
				}
				refresh_area_select();
			}
		});
	}

	/**
	 * Takes effect only if called before getImageBase64.
	 */
	public void setMaxSize(int width, int height) {
		this.maxWidth = width;
		this.maxHeight = height;
	}

	/**
	 * Needs image_captured to be set by a double click. When scaling applies, it replaces
	 * image_captured, so a later saveImage writes the scaled copy.
	 */
	public String getImageBase64() throws Exception {
		String s = null;
		ByteArrayOutputStream oByteArray = new ByteArrayOutputStream();
		Image resize = null;
		
		
		/* Controllo ridimensionamento*/
		Logger.writeInfo("Controllo per il ridimensionamento.");
		/** Controllo se c'è da ridimensionare l'immagine */
		if(maxWidth > 0 || maxHeight > 0) {
			int originalWidth = this.image_captured.getWidth();
			int originalHeight = this.image_captured.getHeight();
			int newHeight = originalHeight;
			int newWidth = originalWidth;
			
			/** Controllo se bisogna ridimensionare in base all'altezza */
			if(maxHeight > 0 && maxHeight < newHeight) {
				newHeight = maxHeight;
				newWidth = (newHeight * newWidth) / originalHeight;
			}
			/** Controllo se bisogna ridimensionare in base alla larghezza */
			if(maxWidth > 0 && maxWidth  < newWidth) {
				int oldWidth = newWidth;
				newWidth = maxWidth;
				newHeight = (newWidth * newHeight) / oldWidth;
			}
			Logger.writeInfo("Dimensioni originali: " + originalWidth + "x" + originalHeight);
			Logger.writeInfo("Dimensioni nuove: " + newWidth + "x" + newHeight);
			
			resize = this.image_captured.getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH);
			// A plain RGB image without alpha, matching the jpg output.
			this.image_captured = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
			Graphics g = this.image_captured.getGraphics();
			g.drawImage(resize, 0, 0, null);
		}
		
		ImageIO.write(image_captured, this._ID_FILE_TYPE, oByteArray);
		s = Base64.Encode(oByteArray.toByteArray());
		oByteArray.close();
		return s;
	}

	/**
	 * Writes whatever image_captured currently holds.
	 */
	public void saveImage(File f) throws IOException {
		ImageIO.write(this.image_captured, this._ID_FILE_TYPE, f);
	}

	public void saveImage(String path) throws IOException {
		this.saveImage(new File(path));
	}

	/*
	 * Copre lo schermo con un velo semitrasparente lasciando libera l'area
	 * selezionata, contornata da un rettangolo grigio chiaro.
	 */
	@Override
	public void paint(Graphics g) {
		// A disposed copy keeps the composite and colour changes from reaching the caller's
		// Graphics.
		Graphics2D g2 = (Graphics2D) g.create();
		Rectangle area = this.configuration_graphics.getBounds();
		g2.clearRect(0, 0, area.width, area.height);

		if (_IS_MAC) {
			// On Mac the veil is dark gray at 30% opacity; elsewhere it is white with alpha 30 out
			// of 255.
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f ));
			g2.setColor(Color.DARK_GRAY);
		} else
			g2.setColor(new Color(255, 255, 255, 30));

		g2.fillRect(0, 0, area.width, area.height);
		if(this.area_selected != null){
			// Clearing the selection lets it show through the veil. The outline is drawn one pixel
			// outside it.
			g2.clearRect(area_selected.x, area_selected.y, area_selected.width, area_selected.height);
			g2.setColor(Color.LIGHT_GRAY);
			g2.drawRect(area_selected.x-1, area_selected.y-1, area_selected.width+1, area_selected.height+1);
		}
		g2.dispose();
	}
}
