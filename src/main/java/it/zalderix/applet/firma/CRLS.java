package it.zalderix.applet.firma;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Fetches the CRLs at a certificate's distribution points over JNDI and records the update and
 * revocation dates for each URL.
 */
public final class CRLS {
		
		/**
		 * X509 Certificate's extensions OID for CRL distribution point.
		 */
		public static final String CrlDistributionPointOID = "2.5.29.31";

		
		
		/**
		 * get the Actual Update, Next Update and Revocation date of the specified certificate.
		 * Only a CRL signed by the issuer is trusted.
		 * @param cert
		 * @param issuer certificate of the CA that issued cert (and its CRL), or <code>null</code> if unknown
		 * @throws SignInfoException if no distribution point gives a CRL verified with the issuer's key
		 */
		public CRLInfo[] getRevocationInfos(X509Certificate cert, X509Certificate issuer) throws SignInfoException {
			X509CRL crl = null;
			InputStream ASN1 = null;
			CertificateFactory certFactory = null;
			CRLInfo[] Infos = null;
			String error = "nessuna CRL disponibile";
			boolean checked = false;
			try
			{ 
				certFactory = CertificateFactory.getInstance("X.509");
				// A certificate without the distribution point extension yields an empty array,
				// not an exception.
				if (cert.getExtensionValue(CrlDistributionPointOID) == null)
					return new CRLInfo[0];
				Vector<String> urls = URLS.getURLS(cert, CrlDistributionPointOID);
				
				String[] urlsArray = urls.toArray(new String[0]);
				//since for Ldap url I'm using the naming service I have to set this properties
				Hashtable<String,String> props = new Hashtable<String, String>();
				// LDAP context with anonymous bind. The same table is reused, and only the
				// provider URL changes per iteration.
				props.put("java.naming.factory.initial","com.sun.jndi.ldap.LdapCtxFactory");
				props.put("java.naming.security.authentication", "none");
				// One entry per URL, even for URLs that fail. Failed entries keep only their URL.
				Infos = new CRLInfo[urlsArray.length];
				for (int i = 0; i < urlsArray.length; i++) 
				{
					Infos[i] = new CRLInfo();
					Infos[i].URL = urlsArray[i];
					byte[] asn1 = null;
					try 
					{ 
						Attributes attrs = null;
						Attribute attr = null;
						DirContext dirCtx = null;
						props.put("java.naming.provider.url", Infos[i].URL);
						dirCtx = new InitialDirContext(props);
						try {
						attrs = dirCtx.getAttributes("");
						attr = attrs.get("certificaterevocationlist");
						if (attr != null) 
						{
							asn1 = (byte[])attr.get();
						}
						} finally {
							dirCtx.close();
						}
					}
					catch (Exception e) 
					{
						asn1 = null;
						error = Infos[i].URL + ": " + e.getMessage();
					}
					// A missing or empty CRL attribute moves on to the next URL. error keeps the
					// message of the latest failure.
					if (asn1 == null || asn1.length == 0) 
					{
						continue;
					}
					try 
					{
						ASN1 = new ByteArrayInputStream(asn1);
						crl = (X509CRL)certFactory.generateCRL(ASN1);
						ASN1.close();
						// A CRL counts only if its issuer name matches and its signature verifies
						// with the issuer key. With a null issuer every CRL fails here.
						if (issuer == null || !crl.getIssuerX500Principal().equals(issuer.getSubjectX500Principal()))
							throw new CRLException("CRL non emessa dalla CA del certificato");
						crl.verify(issuer.getPublicKey());
						Infos[i].actualUpdateDate = crl.getThisUpdate();
						Infos[i].nextUpdateDate = crl.getNextUpdate();
						if (crl.isRevoked(cert)) 
						{
							Infos[i].revocationDate = crl.getRevokedCertificate(cert).getRevocationDate();
						}
						// One verified CRL is enough to succeed, but the remaining URLs are still
						// read.
						checked = true;
					}
					catch (Exception e){ error = Infos[i].URL + ": " + e.getMessage(); }
				}
			}
			catch (Exception e){ error = e.getMessage(); }
			// Thrown only when no CRL verified. The message carries the last recorded failure, or
			// the default text if nothing was fetched.
			if (!checked)
				throw new SignInfoException(SignInfo.WARNING_CANT_VALIDATE_CERT_TO_CA, "Impossibile verificare la revoca del certificato - " + error);
			return Infos;
		}
	}
