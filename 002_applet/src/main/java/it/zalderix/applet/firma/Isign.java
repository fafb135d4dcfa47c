package it.zalderix.applet.firma;

public interface Isign {

	 /**
	 * Method to make sign of document
	 * 
	 * @param document
	 * @throws Exception 
	 */
	 public void sign(byte[] document) throws Exception;
	 
	 /**
	 * Method to initialize the signer
	 * 
	 * @param username
	 * @param password
	 * @throws Exception
	 */
	 public void init(String username, String password)  throws Exception;
	 
	 /**
	 * Method for returns the signed Object with type Byte[]
	 * 
	 * @return
	 */
	 public byte[] getSignedDocument();
	 
	 /**
	 * Method that return the Sign document in Base64
	 * 
	 * @return
	 * @throws Exception
	 */
	 public String getBase64SignedDocument() throws Exception;

}
