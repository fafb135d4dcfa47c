package it.zalderix.applet.base;

public class Logger {

	private static int typeLog = Logger.ERROR;
	
	final static int INFO = 2;
	final static int DEBUG = 3;
	final static int ERROR = 1;
	
	public static void setLogGravityInfo() {
		typeLog = INFO;
	}
	
	public static void setLogGravityError() {
		typeLog = ERROR;
	}
	
	public static void setLogGravityDebug() {
		typeLog = DEBUG;
	}
	
	public static void writeError( String message ) {
		System.err.println("ERROR - "+ message );
	}
	
	public static void writeDebug( String message ) {
		if ( typeLog >= DEBUG )
			System.out.println( "DEBUG - " + message );
	}
	
	public static void writeInfo( String message ) {
		if ( typeLog >= INFO )
			System.out.println( "INFO - " + message );
	}
	
}
