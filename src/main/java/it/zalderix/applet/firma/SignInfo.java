package it.zalderix.applet.firma;

/**
 * Struttura dati per le informazioni relative alla firma
 *
 */
public final class SignInfo {
  ///////////////////
  // constants
  ///////////////////
  /**
   * constant for valid sign, i.e. all ok
   */
  public static final int VALID_SIGN                     =  0;

  /**
   * constant for  no valid sign of the Content of the signing data
   * (no sign check can be done)
   */
  public static final int WARNING_CANT_VALIDATE_CERT_TO_CA =  1;
  /**
   * constant for no valid sign, the signature is invalid (status -1)
   */
  public static final int ERROR_INVALID_SIGN             = -1;
  /**
   * constant for no valid sign, the signing certificate doesn't derive
   * from the relative Certification Authority (status -2) 
   */
  public static final int ERROR_NOT_VALID_CA             = -2;
  /**
   * constant for no valid sign, it can't find the Certification Authority 
   * certificate relative to the signing certificate (status -3) 
   */
  public static final int ERROR_CANT_FIND_CA_CERT        = -3;
  /**
   * constant for no valid sign, the signing certificate is not valid 
   * (expired or compromised) (status -4)
   */
  public static final int ERROR_NOT_VALID_CERT           = -4;
  /** 
   * constant for signature verification error (status -5)
   */
  public static final int ERROR_CANT_VALIDATE_SIGN       = -5;
  
  
  ////////////////////
  // attributes 
  ////////////////////
  /**
   * error description
   */
  public String  error                  	  = "";
  /**
   * signature status
   */
  public int     status                 	  = VALID_SIGN;

  /**
   *  original document
   */
  public byte[]  originalDocument       	  = null;
  
  /**
   * distinguished name of the Certification Authority
   */
  public String  CA                       	= "";
  /**
   * "C" item of the distinguished name of the Certification Authority
   */
  public String  CA_countrycode           	= "";


  /**
   * distinguished name of the signer
   */
  public String  signer                   	= "";
  /**
   * fiscal code en dv number of the signer
   */
  public String  signer_codFisc           	= "";
  /**
   * "CN" of the signer
   */
  public String  signer_commonName        	= "";
  /**
   * "O" of the signer
   */
  public String  signer_organization     	= "";
  /**
   * organization unit of the signer
   */
  public String  signer_organization_unit 	= "";
  /**
   * "SN" of the signer
   */
  public String  signer_id                  = "";
  /**
   * "ST" of the signer
   */
  public String  signer_state               = "";
    /** 
     * flag that indicates if the signer certificate has the non-repudiation attribute or not 
     */
  public boolean signer_nonRepudiation      = false;
  /**
   * valid from date of the signer certificate, 
   * the format is "dd-MM-yyyy HH:mm:ss"
  */
  public String  signer_validFromDate       = null;
  /**
   * valid to date of the signer certificate
   * the format is "dd-MM-yyyy HH:mm:ss"
   */
  public String  signer_validToDate         = null;
  /** 
  * signature algorithm of the signer certificate 
  */  
  public String  signer_signAlgName         = "";  
  /**
   * type of the certificate
   */
  public String signer_certType             = ""; 
  /**
   * date of the signature
   */
  public String signer_signDate             = null;
    /**
     * e-mail address of the signer
     */
  public String signer_email                = "";
  
  /**
   * Certification Revocation Lists informations
   */
  public CRLInfo[] signer_revInfos          = null;
  /**
   * Time stamp date of the signature
   */
  public String signer_timeStampDate        = null;
}
