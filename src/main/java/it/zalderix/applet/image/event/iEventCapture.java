package it.zalderix.applet.image.event;

/**
 * Listener for the outcome of an image capture: either the captured image data or a cancel by the
 * user.
 */
public interface iEventCapture {
	
	/**
	 * notify event capture image
	 * @param imageData
	 */
	public void capturedImage(String imageData);
	
	/**
	 * notify event user abort load
	 */
	public void cancelByUser();

}
