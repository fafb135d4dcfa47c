package it.zalderix.applet.firma;

public interface Isign {
	public void sign(byte[] doc) throws Exception;
	public void init(String provider, String pin) throws Exception;
	public byte[] getSignedDocument();
	public String getBase64SignedDocument() throws Exception;
	public Object getCertificatesInfo(String provider,String pin) throws Exception;
}
