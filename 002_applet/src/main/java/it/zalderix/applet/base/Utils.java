package it.zalderix.applet.base;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

	/**
	 * Format Date to time stamp format string
	 */
	public static String DateToString( Date date ) {
		return new SimpleDateFormat( "dd-MM-yyyy HH:mm:ss").format(date);
	}
	
}
