/*
 * Parses a CMS signed envelope with BouncyCastle and returns one SignInfo per signer whose
 * certificate is in the envelope. For each signer getSignInfo stores the signer, its certificate
 * and its issuer's certificate in fields, then takes the SignInfo from the inherited getInfo();
 * getSignTime and verifyDigest read those fields. Errors are recorded in opStatus rather than
 * thrown.
 */
package it.zalderix.applet.firma;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.Store;

public final class RetrieveSignInfo extends RetrieveSignInfoBase {

	
	/**
	 * _signer information
	 */
	private SignerInformation               signer = null;

	/**
	 * Replaced by every call to getOriginalByte or getSignInfo.
	 */
	private CMSSignedData signData = null;
  
  
  public RetrieveSignInfo() throws Exception {
  }
 
    /**
     * Estrae il documento pulito
     * @param theData
     * @return
     */
    public final byte[] getOriginalByte(byte[] theData) {
        try {
        signData = new CMSSignedData(theData);
        if (signData.getSignedContent() == null)
            return theData; // firma detached: il contenuto firmato non e' nella busta
        return (byte[]) ((CMSProcessableByteArray) signData.getSignedContent())
				.getContent();
        } catch (CMSException e) {
            // Input that is not a CMS structure is returned unchanged, as with a detached
            // signature.
            return theData;
        }

    }
  
  /**
   * {@inheritDoc}
   */
  public final SignInfo[] getSignInfo(byte[] signedData) {
  	
		SignInfo[] mSInfoList = null;
		SignInfo signInfo = null;

		try {
			
			try {
				signData = new CMSSignedData(signedData);
			} catch (CMSException e) {
				throw new VSExceptionNotSignedContent(e);
			}

			Store storeX509Certificate = signData.getCertificates();
			SignerInformationStore storeSignerInformation = signData
					.getSignerInfos();
			Collection collSignerInfo = storeSignerInformation.getSigners();
			Iterator it = collSignerInfo.iterator();
			// The array is sized by signer count, but ix only advances for signers whose
			// certificate is found, so trailing entries stay null when some certificate is
			// missing.
			mSInfoList = new SignInfo[collSignerInfo.size()];

			int ix = 0;
			while (it.hasNext()) {

				signer = (SignerInformation) it.next();

				Collection collX509Certificate = storeX509Certificate
						.getMatches(signer.getSID());

				if (!collX509Certificate.isEmpty()) {
					Iterator certIt = collX509Certificate.iterator();

					// BC provider
					X509CertificateHolder certificate = (X509CertificateHolder) certIt
							.next();
					cert = new JcaX509CertificateConverter().setProvider("BC")
							.getCertificate(certificate);
					issuerCert = null;
					// A null selector matches every stored certificate; the issuer is the one
					// whose subject equals the signer's issuer name, the last match wins, and none
					// leaves issuerCert null.
					for (Object c : storeX509Certificate.getMatches(null))
						if (((X509CertificateHolder) c).getSubject().equals(certificate.getIssuer()))
							issuerCert = new JcaX509CertificateConverter().setProvider("BC").getCertificate((X509CertificateHolder) c);

					signInfo = getInfo();
					mSInfoList[ix++] = signInfo;
				}

			}

			// For a detached signature getSignedContent() is null, so this throws and the generic
			// handler sets status 1, still returning the filled list.
			this.originalData = (byte[]) ((CMSProcessableByteArray) signData
					.getSignedContent()).getContent();

		} catch (VSExceptionNotSignedContent except) {
			// contenuto non firmato
			this.opStatus = 2;
			this.opStatusErrorDescr = except.getMessage();
		} catch (Exception e) {
			// errore generico
			this.opStatus = 1;
			this.opStatusErrorDescr = e.getMessage();
		}
		
		
		
		return mSInfoList;

	}

	
  
  /**
   * {@inheritDoc}
   */
	protected void getTimeStampDate( SignInfo info ) {
	}
	
  /**
   * {@inheritDoc}
   */
  public Date getSignTime() {
  	AttributeTable aTab = signer.getSignedAttributes();
  	if (aTab == null || aTab.get(CMSAttributes.signingTime) == null)
  		throw new IllegalStateException("Data della firma non presente");
  	Attribute sTimeAttr = aTab.get(CMSAttributes.signingTime);
  	// Time accepts either UTCTime or GeneralizedTime; only the first value of the signingTime
  	// attribute is used.
  	return Time.getInstance(sTimeAttr.getAttrValues().getObjectAt(0)).getDate();
  }

  
  /**
	 * {@inheritDoc}
	 */
  protected boolean verifyDigest() {
	try {
	  // Any exception from building the verifier or checking the signature yields false.
	  return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(this.cert));
	}
	catch (Exception e){
		return false;
	}
  }
}
