package it.zalderix.applet.firma;

import it.zalderix.applet.base.Base64;
import it.zalderix.applet.base.Logger;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

import javax.security.auth.login.LoginException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

import sun.security.pkcs11.SunPKCS11;

public class signP7M implements Isign {
	private static String PROVIDER = null;
	private static char PIN[] = null;
	private byte[] signedDocument = null;
	private SunPKCS11 oProvider;
	private X509Certificate cert;
	private CMSSignedDataGenerator generator = null;
	private int verifyCertificate = 0;
	private KeyStore oKeyStore;

	/**
	 * Inizializza il signer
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
		oProvider = new SunPKCS11(PROVIDER);
		Date oDate = new java.util.Date();
		Security.addProvider(oProvider);
		Logger.writeDebug("added PKCS11 Provider");
		oKeyStore = KeyStore.getInstance("PKCS11");
		Logger.writeDebug("instance PKCS11");
		try {
			oKeyStore.load(null, PIN);
		} catch (IOException oEx) {
			throw new IOException("Pin Errato");
		}
		KeyStore.PrivateKeyEntry keyEntry = null;
		String alias = "";
		PrivateKey privateKey = null;
		Enumeration<String> oEnum = oKeyStore.aliases();
		while (oEnum.hasMoreElements()) {
			alias = oEnum.nextElement();
			if (!((X509Certificate) oKeyStore.getCertificate(alias)).getKeyUsage()[1])
				continue;
			cert = (X509Certificate) oKeyStore.getCertificate(alias);
			Logger.writeDebug("Found certificate SN: " + cert.getSerialNumber());
			if (cert.getNotAfter().after(oDate) && cert.getNotBefore().before(oDate))
				break;
			Logger.writeDebug("certificate SN: " + cert.getSerialNumber() + " not valid");
		}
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
		MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
		byte[] pubKeyDigest = messageDigest.digest(cert.getEncoded());
		AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
		ESSCertIDv2 certId = new ESSCertIDv2(algorithmIdentifier, pubKeyDigest);
		ESSCertIDv2[] certIdV2 = { certId };
		SigningCertificateV2 signingCertificateV2 = new SigningCertificateV2(certIdV2);

		Attribute attribute = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(signingCertificateV2));
		ASN1EncodableVector signedAttributes = new ASN1EncodableVector();
		signedAttributes.add(attribute);
		// Create a SignerInfoGenerator builder with signed attribute
		AttributeTable signedAttributeTable = new AttributeTable(signedAttributes);
		DefaultSignedAttributeTableGenerator signedAttributeGenerator = new DefaultSignedAttributeTableGenerator(
				signedAttributeTable);
		SignerInfoGeneratorBuilder signerInfoGeneratorBuilder = new SignerInfoGeneratorBuilder(
				new BcDigestCalculatorProvider());
		signerInfoGeneratorBuilder.setSignedAttributeGenerator(signedAttributeGenerator);
		// inizializziamo il generator
		generator = new CMSSignedDataGenerator();
		SignerInfoGenerator signerInfoGenerator = signerInfoGeneratorBuilder
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(privateKey), new X509CertificateHolder(cert.getEncoded()));
		generator.addSignerInfoGenerator(signerInfoGenerator);
		
		JcaCertStore certStore = new JcaCertStore(certList);
		generator.addCertificates(certStore);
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
	public void sign(byte[] doc) throws Exception {
		CMSSignedData signedData = null;
		if (generator == null)
			throw new Exception("Can't create a 'generator' for sign");

		CMSProcessableByteArray content = new CMSProcessableByteArray(doc);
		signedData = generator.generate(content, true);
		signedDocument = signedData.getEncoded();
		oProvider.logout();
	}

	private void setPin(String pin) {
		PIN = pin.toCharArray();
	}

	private void setProvider(String p) {
		PROVIDER = p;
	}

	private void setVerifyertificates(int bEnabled) {
		verifyCertificate = bEnabled;
	}

	/**
	 * Restituisce il documento firmato
	 * 
	 * @return signDocument in byte[]
	 */
	@Override
	public byte[] getSignedDocument() {
		return signedDocument;
	}

	/**
	 * Restituisce il documento firmato in base 64
	 * 
	 * @return la stringa in base64 del documento firmato
	 * @throws Exception
	 */
	@Override
	public String getBase64SignedDocument() throws Exception {
		return (signedDocument != null) ? Base64.Encode(signedDocument) : null;
	}

	@Override
	public Object getCertificatesInfo(String provider, String pin) throws Exception {
		oProvider = new SunPKCS11(provider);
		new java.util.Date();
		Security.addProvider(oProvider);
		Logger.writeDebug("added PKCS11 Provider");
		oKeyStore = KeyStore.getInstance("PKCS11");
		Logger.writeDebug("instance PKCS11");
		try {
			oKeyStore.load(null, pin.toCharArray());
			Logger.writeDebug("keyStore loaded");
		} catch (IOException oEx) {
			throw new IOException("Pin Errato");
		}
		String alias = "";
		Enumeration<String> oEnum = oKeyStore.aliases();

		JSONObject oCertificatesArray = new JSONObject();
		JSONArray CertificatesArray = new JSONArray();
		while (oEnum.hasMoreElements()) {
			alias = oEnum.nextElement();
			cert = (X509Certificate) oKeyStore.getCertificate(alias);
			if (!cert.getKeyUsage()[1])
				continue;

			JSONObject oCertificate = new JSONObject();
			SimpleDateFormat myFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			Logger.writeDebug("Found certificate SN: " + cert.getSerialNumber());
			oCertificate.accumulate("SN", cert.getSerialNumber());
			oCertificate.accumulate("SigAlgName", cert.getSigAlgName());
			oCertificate.accumulate("SubjectDN", cert.getSubjectDN().getName());
			oCertificate.accumulate("IssuerDN", cert.getIssuerDN().getName());
			oCertificate.accumulate("NotAfter", myFormat.format(cert.getNotAfter()));
			oCertificate.accumulate("NotBefore", myFormat.format(cert.getNotBefore()));
			CertificatesArray.put(oCertificate);
		}

		oCertificatesArray.put("certificates", CertificatesArray);
		oProvider.logout();
		return oCertificatesArray;
	}
}
