package it.zalderix.applet.base;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

public class ByteArray {

	// valore in millisecondi
	private static int timeOut = 10000;
	
	/**
	 * Recupera un ByteArray da un url esterno
	 * 
	 * @param urll
	 * @return
	 * @throws Exception
	 */
	public static byte[] GetArrayBytesFromUrl(String urll) throws Exception {

		Logger.writeDebug("ByteArray - GetArrayBytesFromUrl - Start con " + urll);

		InputStream in = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.flush();
		
		System.setProperty("http.maxRedirects", "200");
				
		
		URL url = new URL( urll );
		java.net.URLConnection urlConnection = url.openConnection();
        urlConnection.setConnectTimeout(timeOut); 

		in = new BufferedInputStream(urlConnection.getInputStream());

		byte[] buf = new byte[1024];
		int n = 0;
		
		Logger.writeDebug("ByteArray - GetArrayBytesFromUrl - read()");
		
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		
		try {
			in.close();
		} catch (Exception e) {
			Logger.writeError("ByteArray - GetArrayBytesFromUrl Error: "+e.getMessage() );
		}
		
		byte[] response = out.toByteArray();
		Logger.writeDebug("ByteArray - GetArrayBytesFromUrl - Fine");
		
		return response;

	}

	/**
	 * Legge un file e ritorna un ByteArray
	 * @param fileName
	 * @return
	 * @throws Exception
	 */
	public static byte[] getByteArrayFromFile( String fileName ) throws Exception {
		File fil = new File( fileName );
		FileInputStream fis = new FileInputStream(fileName);
		byte[] fileBytes = new byte[(int) fil.length()];
		fis.read(fileBytes);
		
		return fileBytes;
	}
	
	/**
	 * Set del timeout, il parametro e' un valore in millisecondi
	 * Default e' 10000
	 * @param timeout
	 */
	public static void setTimeout( int timeout )
	{
		timeOut = timeout;
	}
}
