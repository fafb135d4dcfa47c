package it.zalderix.applet.firma;

/**
 * classe per la gestione delle eccesioni 
 *
 */
public class ElcoSignException extends Exception{

	/**
     * Instantiates a new ElcoSignException
     *
     * @param message the detailed message
     */
    public ElcoSignException(String message) {
        // This is a checked exception, so callers must catch or declare it.
        super(message);
    }

    /**
     * Instantiates a new ElcoSignException
     *
     * @param message the detailed message
     * @param cause the cause (throwable) object
     */
    public ElcoSignException(String message, Throwable cause) {
        // A null cause is allowed and leaves getCause returning null.
        super(message, cause);
    }

    /**
     * Instantiates a new ElcoSignException
     *
     * @param message the detailed message
     * @param cause the cause (throwable) object
     * @param enableSuppression enable suppression is enabled or disabled
     * @param writableStackTrace whether or not the stack trace should be writable
     */
    public ElcoSignException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        // With enableSuppression false, addSuppressed has no effect; with writableStackTrace
        // false, no stack trace is recorded and getStackTrace returns an empty array.
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
