package it.zalderix.applet.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Calcolo del Digest del File
 *
 */
public class MD5 {

	/**
	 * Algoritmo per il calcolo del MD5
	 * Leggo dal file una quantita specificata alla volta
	 * @param file
	 * @return
	 * @throws Exception
	 */
	public static String getMD5( File file ) throws Exception
	{
		MessageDigest Hash = MessageDigest.getInstance("MD5");
		
		InputStream in = new FileInputStream( file );
		try {
		// The file is read in 512-byte chunks, so its size never has to fit in memory.
		byte[] buf = new byte[512];
		int n = 0;
		
		while ((n = in.read(buf)) > 0) 
		{
			Hash.update(buf, 0, n);
		}
		} finally {
			in.close();
		}
		
		byte[] msgDigest = Hash.digest();
		// Signum 1 reads the digest as unsigned, and %032x restores leading zeros that BigInteger
		// drops, e.g. a digest starting 0x0f gives "0f...".
		BigInteger number = new BigInteger(1, msgDigest);
		return String.format("%032x", number);
	}
	
	/**
	 * Calcolo del Digest partendo dal ByteArray
	 * @param bytes
	 * @return
	 * @throws Exception
	 */
	public static String getMD5( byte[] bytes ) throws Exception
	{
		MessageDigest Hash = MessageDigest.getInstance("MD5");
		byte[] msgDigest = Hash.digest(bytes);
		BigInteger number = new BigInteger(1, msgDigest);
		return String.format("%032x", number);
	}
	
	
}
