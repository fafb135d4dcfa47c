/* Stand-in for Asprise JTwain's Source (see SourceManager.java): a folder whose image files are the pages fed. */
package com.asprise.util.jtwain;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class Source {
	private final File folder;
	private File[] pages;
	private int next;
	private BufferedImage last;
	/**
	 * autoScan, autoFeed, uiEnabled, author and compression are stored here and never read, and no
	 * dialog is ever shown; in JTwain these setters set capabilities on the scanner driver, and
	 * the resolution getters return only the last value set, not one read from a device.
	 */
	private boolean autoScan, autoFeed, uiEnabled = true;
	private String author;
	private int compression;
	private double xResolution = 100, yResolution = 100;

	Source(File folder) {
		this.folder = folder;
	}

	public String getSourceName() {
		return folder.getName();
	}

	public void open() throws JTwainException {
		pages = folder.listFiles(File::isFile);
		Arrays.sort(pages);
		next = 0;
	}

	public void close() {
		pages = null;
	}

	public void setAutoScan(boolean autoScan) {
		this.autoScan = autoScan;
	}

	public void setAutoFeed(boolean autoFeed) {
		this.autoFeed = autoFeed;
	}

	public void setUIEnabled(boolean uiEnabled) {
		this.uiEnabled = uiEnabled;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setCompression(int compression) {
		this.compression = compression;
	}

	public void setXResolution(double xResolution) {
		this.xResolution = xResolution;
	}

	public void setYResolution(double yResolution) {
		this.yResolution = yResolution;
	}

	public double getCurrentXResolution() {
		return xResolution;
	}

	public double getCurrentYResolution() {
		return yResolution;
	}

	public int getNumberOfPendingImages() {
		return pages == null ? 0 : pages.length - next;
	}

	public boolean hasMoreImages() {
		return getNumberOfPendingImages() > 0;
	}

	/** feeds the next page */
	public void acquireImage() throws JTwainException {
		if (!hasMoreImages())
			throw new JTwainException("Nessun foglio nell'alimentatore di " + getSourceName());
		try {
			last = ImageIO.read(pages[next++]);
		} catch (IOException e) {
			throw new JTwainException(e.getMessage());
		}
	}

	public BufferedImage acquireImageAsBufferedImage() throws JTwainException {
		acquireImage();
		return last;
	}

	public File saveLastAcquiredImageIntoTemporaryFile() throws IOException {
		File tmp = File.createTempFile("jtwain", ".png");
		tmp.deleteOnExit();
		ImageIO.write(last, "png", tmp);
		return tmp;
	}
}
