/*
 * Abstract base implementing iEventCapture that defines neither callback, so subclasses must
 * supply both.
 */
package it.zalderix.applet.image.event;

public abstract class EventCapture implements iEventCapture {

}
