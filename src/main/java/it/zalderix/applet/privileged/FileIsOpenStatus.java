package it.zalderix.applet.privileged;

/**
 * stato del file aperto
 */
public enum FileIsOpenStatus {
    /**
     * TO_OPEN
     */
    TO_OPEN, 
    /**
     * OPENED
     */
    OPENED
}
