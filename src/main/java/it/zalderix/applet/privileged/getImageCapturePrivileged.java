/*
 * Captures an image through the capture class on a separate thread and returns it as a Base64
 * string, or null when the user cancels or the capture cannot start. run starts a CaptureImage
 * thread and joins it. It then polls every 250 ms until the finished flag is set, either by the
 * capture's event callbacks or by a failed init. The callbacks store the Base64 text in the thread
 * object, and run reads it once finished is set.
 */
package it.zalderix.applet.privileged;

import it.zalderix.applet.base.Logger;
import it.zalderix.applet.image.capture;
import it.zalderix.applet.image.event.EventCapture;

import java.awt.AWTException;
import java.security.PrivilegedAction;

public class getImageCapturePrivileged implements PrivilegedAction<String> {

    /**
     * Both limits are handed unchanged to capture.setMaxSize.
     */
    private final String maxWidth;
    private final String maxHeight;

    public getImageCapturePrivileged(String maxWidth, String maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    @Override
    public String run() {
        CaptureImage captureImage = new CaptureImage();
        captureImage.start();
        try {
            // The finished flag, not the end of the thread, marks the result as ready, so run
            // keeps polling after the join.
            captureImage.join();
        } catch (InterruptedException ex) {
        }
        while (!captureImage.isFinished()) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException ex) {
            }
        }
        return captureImage.getImageBase64();
    }

    class CaptureImage extends Thread {
        private capture cap;
        private String imageBase64;
        /**
         * Volatile so the polling loop in run sees the update from whichever thread sets it.
         */
        private volatile boolean finished = false;

        public CaptureImage() {
            cap = new capture();
            cap.setMaxSize(maxWidth, maxHeight);
            cap.setEventManager(new EventCapture() {
                @Override
                public void capturedImage(String imageBase64) {
                    Logger.writeDebug("elcoApplet - getImageCapturePriviled.CaptureImage - base64 length: " + imageBase64.length());
                    Logger.writeDebug("elcoApplet - getImageCapturePriviled.CaptureImage - base64 content: " + imageBase64);
                    CaptureImage.this.imageBase64 = imageBase64;
                    CaptureImage.this.finished = true;
                }

                @Override
                public void cancelByUser() {
                    Logger.writeDebug("elcoApplet - getImageCapturePriviled.CaptureImage - cancel by user");
                    // Cancellation leaves imageBase64 null, which run then returns.
                    CaptureImage.this.finished = true;
                }
            });
        }

        public String getImageBase64() {
            return imageBase64;
        }
        
          public boolean isFinished() {
            return finished;
        }

        @Override
        public void run() {
            super.run();
            try {
                cap.init();
            } catch (AWTException ex) {
                Logger.writeError(ex.getMessage());
                // Without this, an init failure would leave run's polling loop with no end.
                finished = true;
            }
        }
    }
}
