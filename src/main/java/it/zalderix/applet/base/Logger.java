/*
 * Prints timestamped lines to standard output, filtered by a static level shared by all callers.
 * Errors always print, info prints at INFO or DEBUG, and debug prints only at DEBUG.
 */
package it.zalderix.applet.base;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {

    /**
     * The level starts at ERROR (1), so until a setter is called only writeError produces output.
     */
    private static int typeLog = 1;
    /**
     * The levels are ordered ERROR < INFO < DEBUG, and a higher level lets more messages through.
     */
    static final int INFO = 2;
    static final int DEBUG = 3;
    static final int ERROR = 1;
    
    public static void setLogGravityInfo(){
        typeLog = INFO;
    }
    public static void setLogGravityError(){
        typeLog = ERROR;
    }
    public static void setLogGravityDebug(){
        typeLog = DEBUG;
    }

    public static void writeError(String msg) {
        write("ERROR", msg);
    }
    public static void writeDebug(String msg) {
        if (typeLog>=DEBUG)
            write("DEBUG", msg);
    }
    public static void writeInfo(String msg) {
        if (typeLog>=INFO)
            write("INFO", msg);
    }

    private static void write(String title,String msg) {
        // A new formatter is made on each call, and each line reads timestamp - title - message.
        SimpleDateFormat dfm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        System.out.println(dfm.format(new Date()) + " - " + title + " - " + msg);
    }
    
}
