package it.zalderix.applet.base;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/*
 * Classe che esegue varie operazioni con i file
 * 
 */
public class ByteArray {
    
	// valore in millisecondi
    private static int timeOut = 10000;

	/**
	 * Recupera un ByteArray da un url esterno
	 * Esegue la connessione a un URL remoto e restituisce il file come array di Byte
	 * 
	 * @param urll
	 * @return
	 * @throws Exception
	 */
    public static byte[] GetArrayBytesFromUrl(String sUrl) throws Exception {
        Logger.writeDebug("ByteArray - GetArrayBytesFromUrl - Start con "+sUrl);
        
        URLConnection connection = null;
        
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
        InputStream reader = null;
        byteArray.flush();
        URL url;
        
        // This system property affects every HTTP connection in the JVM, not just this one.
        System.setProperty("http.maxRedirects", "200"); 
        
        url = new URL(sUrl);
        connection = url.openConnection();
        
        connection.setConnectTimeout(timeOut);
        // The read timeout limits each read, not the whole download.
        connection.setReadTimeout(timeOut);
        
        // If the connection fails, the exception propagates before the try, and there is no stream
        // to close.
        reader = new BufferedInputStream(connection.getInputStream());
        byte[] buffer = new byte[1024];
        
        Logger.writeDebug("ByteArray - GetArrayBytesFromUrl - read()");
        int bytesRead = 0;
        try {
        while ((bytesRead = reader.read(buffer)) != -1) {
            // getIn the buffer until we are done
            byteArray.write(buffer, 0, bytesRead);
        }
        } finally {
        try {
            reader.close();
        } catch (Exception ex) {
            Logger.writeError("ByteArray - GetArrayBytesFromUrl Error: " + ex.getMessage());
        }//end catch
        }
        
        // Converte ArrayByte to Byte[] and return
        byte[] byteArrayBB = byteArray.toByteArray();
        
        Logger.writeDebug("ByteArray - GetArrayBytesFromUrl - Fine");
        return byteArrayBB; // return byte stream here
    }
    
	/**
	 * Legge un file e ritorna un ByteArray
	 * @param fileName
	 * @return
	 * @throws Exception
	 */
    public static byte[] getByteArrayFromFile(String inputFileName) throws Exception {
        return getByteArrayFromFile(new File(inputFileName));
    }
    
    /**
     * ByteArray dal File;
     */
    public static byte[] getByteArrayFromFile(File file) throws Exception {
        // Ottengo gli InputStream
        BufferedInputStream reader = null;
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
        byteArray.flush();
        
        try {
            reader = new BufferedInputStream(new FileInputStream(file));
            
            byte[] buffer = new byte[1024];
            int bytesRead = 0;
            // read returns 0 only for an empty buffer, so the loop still ends only on -1 (end of
            // file).
            while ((bytesRead = reader.read(buffer)) >= 0) {
                // getIn the buffer until we are done
                byteArray.write(buffer, 0, bytesRead);
            }
            
            byteArray.flush();
            
            // Converte ArrayByte to Byte[] and return
            return byteArray.toByteArray(); // return byte stream here
        } catch (IOException ioe) {
            Logger.writeError("ByteArray.getByteArrayFromFile - " + ioe.getLocalizedMessage());
            // IOExceptions are logged and rethrown. Other exceptions propagate without a log
            // entry.
            throw ioe;
        } finally {
            if (reader != null) {
                reader.close();
            }
            byteArray.close();
        }
    }
    
	/**
	 * Set del timeout, il parametro e' un valore in millisecondi
	 * Default e' 10000
	 * @param timeout
	 */
    public static void setTimeout(int t) {
        // This affects all later downloads in the JVM. A value of 0 means no timeout, per
        // URLConnection.
        timeOut = t;
    }
}
