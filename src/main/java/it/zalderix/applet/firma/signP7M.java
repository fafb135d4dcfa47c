package it.zalderix.applet.firma;

import it.zalderix.applet.base.Base64;
import it.zalderix.applet.base.Logger;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

import javax.security.auth.login.LoginException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sun.security.pkcs11.SunPKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * Makes attached CMS signatures with a key held on a PKCS#11 token. Call init first. sign then
 * logs out of the token.
 */
public class signP7M implements Isign {
	
	/**
	 * Static fields, so every instance shares them. A later init on any instance replaces the PIN
	 * the others use.
	 */
	private static String PROVIDER = null;
	private static char[] PIN = null;
	private byte[] signedDocument = null;
	
	private SunPKCS11 oProvider;
	private X509Certificate cert;
	/* For implements the bouncyCastle */
	private CMSSignedDataGenerator generator = null;
	private int verifyCertificate = 0;
	private KeyStore oKeyStore;
	private String serialNumber;
	
	
	/**
	 * Inizializza il signer
	 * init - Inizializza il provider PKCS11 e il generatore di firma
	 * 
	 * @param provider
	 *            specificare il provider (dll PKCS11)
	 * @param pin
	 *            PIN della smart card
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateEncodingException
	 * @throws CertificateExpiredException
	 * @throws IOException
	 * @throws CertificateException
	 * @throws KeyStoreException
	 * @throws OperatorCreationException
	 * @throws CMSException
	 * @throws CertificateNotYetValidException
	 * @throws UnrecoverableEntryException
	 */
	@Override
	public void init(String provider, String pin)
			throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException,
			UnrecoverableEntryException, OperatorCreationException, CMSException, CertificateExpiredException,
			CertificateNotYetValidException {
		Logger.writeDebug("signP7M - init");
		this.setProvider(provider);
		this.setPin(pin);
		oProvider = (SunPKCS11) Security.getProvider("SunPKCS11").configure(PROVIDER);
		Date oDate = new java.util.Date();
		Security.addProvider(oProvider);
		Logger.writeDebug("added PKCS11 Provider");
		oKeyStore = KeyStore.getInstance("PKCS11");
		Logger.writeDebug("instance PKCS11");
		try {
			// Any load failure is reported as a wrong PIN, and the original cause is dropped.
			oKeyStore.load(null, PIN);
		} catch (IOException oEx) {
			throw new IOException("Pin Errato");
		}
		KeyStore.PrivateKeyEntry keyEntry = null;
		String alias = "";
		String signAlias = null; // alias del certificato di firma scelto
		PrivateKey privateKey = null;
		Enumeration<String> oEnum = oKeyStore.aliases();
		// The first nonRepudiation certificate valid today ends the loop. If none is valid, the
		// last candidate stays selected and checkValidity below rejects it.
		while (oEnum.hasMoreElements()) {
			alias = oEnum.nextElement();
			/* Certificato con non-repudiation */
			if (!Isign.nonRepudiation((X509Certificate) oKeyStore.getCertificate(alias)))
				continue;
			cert = (X509Certificate) oKeyStore.getCertificate(alias);
			signAlias = alias;
			Logger.writeDebug("Found certificate SN: " + cert.getSerialNumber());
			if (cert.getNotAfter().after(oDate) && cert.getNotBefore().before(oDate))
				break;
			Logger.writeDebug("certificate SN: " + cert.getSerialNumber() + " not valid");
		}
		if (signAlias == null) {
			throw new CertificateException("Nessun certificato di firma sulla smart card");
		}
		alias = signAlias;
		// On a date failure, log out first so the token session is closed, then rethrow.
		try {
			cert.checkValidity();
		} catch (CertificateExpiredException e) {
			try {
				oProvider.logout();
			} catch (LoginException e1) {
				Logger.writeInfo(e1.getLocalizedMessage());
			}
			throw e;
		} catch (CertificateNotYetValidException e) {
			try {
				oProvider.logout();
			} catch (LoginException e1) {
				Logger.writeInfo(e1.getLocalizedMessage());
			}
			throw e;
		}

		// recuperiamo la entry associata al certificato
		KeyStore.ProtectionParameter protParam = new KeyStore.PasswordProtection(PIN);
		keyEntry = (KeyStore.PrivateKeyEntry) oKeyStore.getEntry(alias, protParam);

		// recuperiamo la chiave privata
		privateKey = keyEntry.getPrivateKey();

		// recuperiamo tutto il chain di certificati
		Certificate[] chain = keyEntry.getCertificateChain();
		ArrayList<X509Certificate> certList = new ArrayList<X509Certificate>();
		for (int i = 0; i < chain.length; i++)
			certList.add((X509Certificate) chain[i]);

		// Create the SignerInfoGenerator using signedAttributes
		/*digest*/
		MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
		// The SHA-256 of the DER certificate goes into the signing-certificate-v2 attribute, which
		// binds the signer certificate to the signature.
		byte[] certDigest = messageDigest.digest(cert.getEncoded());
		AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
		/* Build a signing ESSCertIDv2 object from Digest and AlgorithmIdentifier */
		/* ESSCertIDv2-->CertHash*/
		ESSCertIDv2 certId = new ESSCertIDv2(algorithmIdentifier, certDigest);
		/* get ESSCertIDv2 object values*/
		ESSCertIDv2[] certIdV2 = { certId };
        /* Build a signing-certificate attribute using ESSCertIDv2 */
		SigningCertificateV2 signingCertificateV2 = new SigningCertificateV2(certIdV2);

		/* Build a signing-certificate attribute */
		Attribute attribute = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(signingCertificateV2));
        /* Get ASN1EncodableVector */
		ASN1EncodableVector signedAttributes = new ASN1EncodableVector();
        /* Add the signing-certificate attribute */
		signedAttributes.add(attribute);
        /* Get a Table from Vector */
		// Create a SignerInfoGenerator builder with signed attribute
		AttributeTable signedAttributeTable = new AttributeTable(signedAttributes);
        /* Build a signed attribute table generator from AttributeTable */
		DefaultSignedAttributeTableGenerator signedAttributeGenerator = new DefaultSignedAttributeTableGenerator(
				signedAttributeTable);
        /* SignerInfoGeneratorBuilder */
		SignerInfoGeneratorBuilder signerInfoGeneratorBuilder = new SignerInfoGeneratorBuilder(
				new BcDigestCalculatorProvider());
        /* set signedAttributeGenerator */
		signerInfoGeneratorBuilder.setSignedAttributeGenerator(signedAttributeGenerator);
		// inizializziamo il generator
		generator = new CMSSignedDataGenerator();
		// SHA256withRSA requires an RSA key. DefaultSignedAttributeTableGenerator also adds
		// content type, message digest and signing time, which RetrieveSignInfo.getSignTime reads.
		SignerInfoGenerator signerInfoGenerator = signerInfoGeneratorBuilder
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(privateKey), new X509CertificateHolder(cert.getEncoded()));
		generator.addSignerInfoGenerator(signerInfoGenerator);
		
		/* Create a store of certificate chain */
		JcaCertStore certStore = new JcaCertStore(certList);
		/* Add certStore to CMSSignedDataGenerator generator */
		generator.addCertificates(certStore);
	}

	
	@Override
	public void init(String provider, String password, String params) throws Exception {
		Logger.writeDebug("signP7M - init");
		
		setPin(password);
		setParams(params);
		
		// provider is a ';'-separated list of configurations. The first one that configures wins,
		// and failures are logged before the next is tried.
		String[] providers = provider.split(";");
		for (String prov : providers) {
			try {
				oProvider = (SunPKCS11) Security.getProvider("SunPKCS11").configure(prov);
				break;
			}
			catch (ProviderException pEx){
				Logger.writeDebug("ProviderException - " + pEx.getMessage());
			}
		}
		if (oProvider == null)
			throw new ElcoSignException("Nessuna libreria PKCS#11 utilizzabile: " + provider);
		
		Date today = new Date();
		// aggiungo il provider al security manager
		Security.addProvider(oProvider);
		Logger.writeDebug("added PKCS11 Provider");
		
		// get a keystore based on the pkcs11 configured provider
        oKeyStore = KeyStore.getInstance("PKCS11");
        Logger.writeDebug("instance PKCS11");
        
        //apro il key store con la password o il pin del dispositivo sicuro
		try{
			oKeyStore.load(null, PIN);
			Logger.writeDebug("keyStore loaded");
		}
        catch (IOException ex) {
        	// Walks the cause chain for a PKCS11Exception so the token's own message is shown.
        	// Otherwise the IOException message is used.
        	String errorMessage = null;
            Throwable cause = ex;
            do {
                if (cause instanceof PKCS11Exception) {
                	errorMessage = cause.getMessage();
                }
            } while (errorMessage == null && (cause = cause.getCause()) != null);
            
            throw new ElcoSignException(errorMessage != null ? errorMessage : ex.getMessage());
        }
        
        //prendo il primo certificato di firma valido presente sul dispositivo
		String alias = "";
		String signAlias = null; // alias del certificato di firma scelto
		Enumeration<String> e = oKeyStore.aliases();
		while (e.hasMoreElements()){
			
			alias = e.nextElement();
            if (!Isign.nonRepudiation((X509Certificate) oKeyStore.getCertificate(alias))) continue;	
			cert = (X509Certificate)oKeyStore.getCertificate(alias);
			signAlias = alias;
			Logger.writeDebug("Found certificate SN: " + cert.getSerialNumber());
			
			if (cert.getNotAfter().after(today) && cert.getNotBefore().before(today)){
				break;
			}
			else Logger.writeDebug("certificate SN: " + cert.getSerialNumber() + " not valid");
		}
		if (signAlias == null) {
			oProvider.logout();
			throw new ElcoSignException("Nessun certificato di firma sulla smart card");
		}
		alias = signAlias;
		
		try {
			Logger.writeDebug("check certificate validity");
			cert.checkValidity();
		}
		catch (CertificateExpiredException cee) {
			try {
				oProvider.logout();
			}
			catch (LoginException le) {
				Logger.writeInfo(le.getLocalizedMessage());
			}
			throw cee;
		}
		catch (CertificateNotYetValidException cnvee) {
			try {
				oProvider.logout();
			}
			catch (LoginException le) {
				Logger.writeInfo(le.getLocalizedMessage());
			}
			throw cnvee;
		}
		
		// se e' stato passato un serialnumber
		// controlla se sulla smart card c'e' il cert con lo stesso serial
		String serialDN = getCertificateDNinfo(BCStyle.SERIALNUMBER); //se lo trova
		// serialNumber is null when params has no SerialNumber, and then the check is skipped.
		if (serialNumber != null && !serialDN.contains(serialNumber)) {
			Logger.writeDebug("Smart Card SN: " + serialDN);
			Logger.writeDebug("User SN: " + serialNumber);
			oProvider.logout();
			throw new ElcoSignException("Serial Number not matching");
		}
		
		
        //gestisco la catena di certificati
        KeyStore.ProtectionParameter protParam = new KeyStore.PasswordProtection(PIN);
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) oKeyStore.getEntry(alias, protParam);
        PrivateKey signerKey = privateKeyEntry.getPrivateKey(); // recupero la chiave privata
        Certificate[] chainCert = privateKeyEntry.getCertificateChain();
        ArrayList<X509Certificate> listaCertificati = new ArrayList<X509Certificate>();
        for (int i = 0; i < chainCert.length; i++) {
            listaCertificati.add((X509Certificate) chainCert[i]);
        }
        
        MessageDigest messageDigest = null;
        // calcolo l'hash del certificato di firma
 		byte[] h = cert.getEncoded();
 		messageDigest = MessageDigest.getInstance("SHA-256");
 		
 		byte[] certDigest = messageDigest.digest(h);
 		
 		// compilo gli attributi di firma
 		AlgorithmIdentifier sha256AlgId = new AlgorithmIdentifier(
 			NISTObjectIdentifiers.id_sha256);
 		ESSCertIDv2 essCertIDv2 = new ESSCertIDv2(sha256AlgId, certDigest);
 		ESSCertIDv2[] certIds = new ESSCertIDv2[] { essCertIDv2 };
 		SigningCertificateV2 signCertV2 = new SigningCertificateV2(certIds);
 		Attribute attribute = new Attribute(
 			PKCSObjectIdentifiers.id_aa_signingCertificateV2,
 			new DERSet(signCertV2));
 		ASN1EncodableVector asn1EncodableVector = new ASN1EncodableVector();
 		asn1EncodableVector.add(attribute);
 		
 		AttributeTable signedAttrs = new AttributeTable(asn1EncodableVector);
 		CMSAttributeTableGenerator attrGen = new DefaultSignedAttributeTableGenerator(signedAttrs);
 		 
 		// BouncyCastle API to sum generation
 		SignerInfoGeneratorBuilder signerInfoBuilder = new 
 			SignerInfoGeneratorBuilder(new BcDigestCalculatorProvider());
 		
 		signerInfoBuilder.setSignedAttributeGenerator(attrGen);
        this.generator = new CMSSignedDataGenerator();
        
        ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256withRSA")
        		.build(signerKey);
        
		SignerInfoGenerator sig = signerInfoBuilder
				.build(contentSigner, new X509CertificateHolder(cert.getEncoded()));
		
		this.generator.addSignerInfoGenerator(sig);
		JcaCertStore jcacs = new JcaCertStore(listaCertificati);
		this.generator.addCertificates(jcacs);
	}

	/**
	 * Metodo che firma il documento specificato
	 * 
	 * @param doc
	 *            byte del documento da firmare
	 * @throws Exception
	 *             se non esiste un generator per il signing
	 */
	@Override
	public void sign(byte[] bytes) throws Exception {
		
		CMSSignedData signed = null;
		if (this.generator != null) {
			CMSTypedData cmsdata = new CMSProcessableByteArray(bytes);  // just data to be signed was set
			/* Create the Signer informations */
			signed = this.generator.generate(cmsdata, true);
			this.signedDocument = signed.getEncoded();
		}else{
			throw new Exception("Can't create a 'generator' for sign");
		}
		
		// Logs out of the token after each signature. Another init is needed to log in again.
		oProvider.logout();
	}

	/**
	 * setPin - Imposta il pin
	 * @param pin - Il pin
	 */
	private void setPin(String pin){
		// pin must not be null.
		PIN = pin.toCharArray();
	}
	
	/**
	 * setProvider - Imposta la configurazione del provider PKCS11
	 * @param prov - La configurazione PKCS11
	 */
	private void setProvider(String prov){
		PROVIDER = prov;
	}
	
	/**
	 * Null or empty params leave serialNumber unchanged: null on a new instance, or the value from
	 * an earlier call.
	 */
	private void setParams(String params) throws ElcoSignException {
		if(params != null &&  !params.equals("") ){

			try {
				JSONObject jo = new JSONObject(params);
				
				// serialNumber
				if (jo.has("SerialNumber")) {
					serialNumber = jo.getString("SerialNumber");
				}
				

			} catch (JSONException e) {
				e.printStackTrace();
				throw new ElcoSignException("Parametri di firma non validi: " + e.getMessage());
			}
		}
	}
	
	private void setVerifyCertificates(int verify) {
		this.verifyCertificate = verify;
	}
	
	/**
	 * Restituisce il documento firmato
	 * 
	 * @return signDocument in byte[]
	 */
	@Override
	public byte[] getSignedDocument() {
		return this.signedDocument;
	}

	@Override
	public String getCertificateDNinfo(ASN1ObjectIdentifier id) {
		X500Name x500name = null;
		try {
			x500name = new JcaX509CertificateHolder(cert).getSubject();
			// Uses the first RDN of the requested type. When none exists, the exception is caught
			// and "" is returned.
			RDN sn_RDN = x500name.getRDNs(id)[0];
			return IETFUtils.valueToString(sn_RDN.getFirst().getValue());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Restituisce il documento firmato in base 64
	 * 
	 * @return la stringa in base64 del documento firmato
	 * @throws Exception
	 */
	@Override
	public String getBase64SignedDocument() throws Exception {
		// null until sign has succeeded.
		if (signedDocument != null)
			return Base64.Encode(signedDocument);
		/* Else return null */
		else
			return null;

	}

	/**
	 * Lists the token's nonRepudiation certificates as {"certificates":[...]} and logs out. The
	 * shared PIN is not changed.
	 */
	@Override
	public Object getCertificatesInfo(String provider, String pin) throws Exception {
	
		// setto il provider da usare per firmare
		oProvider = (SunPKCS11) Security.getProvider("SunPKCS11").configure(provider);
		
		Date today = new Date();
		// aggiungo il provider al security manager
		Security.addProvider(oProvider);
		Logger.writeDebug("added PKCS11 Provider");
		
		// get a keystore based on the pkcs11 configured provider
        oKeyStore = KeyStore.getInstance("PKCS11");
        Logger.writeDebug("instance PKCS11");
        
        //apro il key store con la password o il pin del dispositivo sicuro
		try{
			oKeyStore.load(null, pin.toCharArray());
			Logger.writeDebug("keyStore loaded");
		}
        catch (IOException ex) {
        	String errorMessage = null;
            Throwable cause = ex;
            do {
                if (cause instanceof PKCS11Exception) {
                	errorMessage = cause.getMessage();
                }
            } while (errorMessage == null && (cause = cause.getCause()) != null);
            
            throw new ElcoSignException(errorMessage != null ? errorMessage : ex.getMessage());
        }
        
        //elenco i certificati di firma presenti sul dispositivo
		String alias = "";
		Enumeration<String> e = oKeyStore.aliases();
		
		JSONObject response = new JSONObject();
		JSONArray array = new JSONArray();
		
		while (e.hasMoreElements()){
			alias = e.nextElement();
			// cert is assigned before the filter, so it ends up holding the last alias read.
			cert = (X509Certificate)oKeyStore.getCertificate(alias);
			if (!Isign.nonRepudiation(cert)) continue;	
			JSONObject oj = new JSONObject();
			
			// Dates are formatted in the JVM default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			Logger.writeDebug("Found certificate SN: " + cert.getSerialNumber());
			
			// On a fresh object, accumulate stores a single value just as put would.
			oj.accumulate("SN", cert.getSerialNumber());
			oj.accumulate("SigAlgName", cert.getSigAlgName());
			oj.accumulate("SubjectDN", cert.getSubjectDN().getName());
			oj.accumulate("IssuerDN", cert.getIssuerDN().getName());
			oj.accumulate("NotAfter", sdf.format(cert.getNotAfter()));
			oj.accumulate("NotBefore", sdf.format(cert.getNotBefore()));
			
			array.put(oj);
			
		}
		response.put("certificates", array);
		
		oProvider.logout();
        
		return response;
	}
}
