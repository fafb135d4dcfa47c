package it.zalderix.applet.firma;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface Isign {
	
	void init(String provider, String pin, String params) throws Exception;
	void sign(byte[] bytes) throws Exception;
	Object getCertificatesInfo(String provider, String pin) throws Exception;
	byte[] getSignedDocument();
	String getBase64SignedDocument() throws Exception;
	String getCertificateDNinfo(ASN1ObjectIdentifier id);
}
