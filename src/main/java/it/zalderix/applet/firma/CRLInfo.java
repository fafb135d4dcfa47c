package it.zalderix.applet.firma;

import java.util.Date;

/**
 * Holds the result of one CRL check; revocationDate stays null unless the certificate was found
 * revoked.
 */
public final class CRLInfo {
		
		/**
		 * CRL URL location.
		 */
		public String URL = null;
		
		/**
		 * Actual Update.
		 */
		public Date actualUpdateDate = null;
		
		/**
		 * Next Update.
		 */
		public Date nextUpdateDate = null;
		
		/**
		 * Revocation date or <code>null</code> if the certificate has not been revoked.
		 */
		public Date revocationDate = null;
		
	}
