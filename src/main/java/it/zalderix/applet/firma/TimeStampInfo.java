/*
 * Holds time-stamp token data: the hashed message imprint, generation time, authority name and
 * signer subject, all package-visible.
 */
package it.zalderix.applet.firma;

import java.util.Date;

public final class TimeStampInfo {
	
		/**
		 * TSTInfo.messageImprint.hashedMessage
		 */
		byte[] TSPDigest = null;
		
		
		/**
		 * TSTInfo.genTime
		 */
		Date TSPDate = null;
		
		/**
		 * TSTInfo.tsa.directoryName
		 */
		String issuer = null;
		
		/**
		 * signer_certificate.subjectDN
		 */
		String subject = null;
		
}
