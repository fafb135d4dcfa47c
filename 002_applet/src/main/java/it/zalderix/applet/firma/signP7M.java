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
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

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
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import sun.security.pkcs11.SunPKCS11;

public class signP7M implements Isign
{
	private static String PROVIDER = null;
	private static char[] PIN = null;
	private byte[] signedDocument = null;
	private SunPKCS11 oProvider; 
	private X509Certificate cert;
	/* For implements the bouncyCastle */
	private CMSSignedDataGenerator gMt = null;
	private int verifyCertificate = 0;
	


	/**
	 * init - Inizializza il provider PKCS11 e il generatore di firma
	 */
	@Override
	public void init(String pszPkcs11, String pszPin) throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableEntryException, OperatorCreationException, CMSException 
	{
		Logger.writeDebug("signP7M - init");
		this.setProvider(pszPkcs11);
		this.setPin(pszPin);
		this.oProvider = new SunPKCS11(PROVIDER);
		Security.addProvider(this.oProvider);

		Logger.writeDebug("added PKCS11 Provider");

		KeyStore ks = KeyStore.getInstance("PKCS11");
		Logger.writeDebug("instance PKCS11");
		try {
			ks.load(null, PIN);
		}catch(IOException e) {
			throw new IOException("Pin Errato");
		}

		PrivateKey key = null;
		String alias ="";
		Certificate [] chain = null;

		Enumeration<String> aliasi = ks.aliases();

		while (aliasi.hasMoreElements()) 
		{
			alias = (String) aliasi.nextElement();
			boolean [] keyUsage = ((X509Certificate)ks.getCertificate(alias)).getKeyUsage();
			/* Certificato con non-repudiation */
			if(keyUsage[1] == true) 
			{
				this.cert = (X509Certificate)ks.getCertificate(alias);
				break;
			}
		}
		KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry)ks.getEntry(alias, new KeyStore.PasswordProtection(PIN));
		key = keyEntry.getPrivateKey();
		chain = keyEntry.getCertificateChain();
		List<X509Certificate> certList = new ArrayList<>();

		for (int i = 0; i < chain.length; i++) 
		{
			certList.add((X509Certificate)chain[i]);
		}
		/* First Certificate */
		X509Certificate signingCert = (X509Certificate)certList.get(0);        
		/*digest*/
    	MessageDigest digester = MessageDigest.getInstance("SHA-256");
        byte[] certHash = digester.digest(signingCert.getEncoded());
        AlgorithmIdentifier certHashAlgo = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
		/* Build a signing ESSCertIDv2 object from Digest and AlgorithmIdentifier */
		/* ESSCertIDv2-->CertHash*/
		ESSCertIDv2 essCertIDv2 = new ESSCertIDv2(certHashAlgo, certHash);
		/* get ESSCertIDv2 object values*/
		ESSCertIDv2[] arrayOfESSCertIDv2 = new ESSCertIDv2[] {essCertIDv2};
        /* Build a signing-certificate attribute using ESSCertIDv2 */
		SigningCertificateV2 signingCert2 = new SigningCertificateV2(arrayOfESSCertIDv2);
		/* Build a signing-certificate attribute */
        Attribute signingCertificateAttribute = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(signingCert2));
        /* Get ASN1EncodableVector */
        ASN1EncodableVector optionalAttributeVector = new ASN1EncodableVector();
        /* Add the signing-certificate attribute */
        optionalAttributeVector.add(signingCertificateAttribute);
        /* Get a Table from Vector */
        AttributeTable optionalAttributeTable = new AttributeTable(optionalAttributeVector);
        /* Build a signed attribute table generator from AttributeTable */
        DefaultSignedAttributeTableGenerator adder = new DefaultSignedAttributeTableGenerator(optionalAttributeTable);
        /* SignerInfoGeneratorBuilder */
        SignerInfoGeneratorBuilder b = new SignerInfoGeneratorBuilder(new BcDigestCalculatorProvider());
        /* set signedAttributeGenerator */
        b.setSignedAttributeGenerator(adder);
		this.gMt = new CMSSignedDataGenerator();
		SignerInfoGenerator sgi = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(key), new X509CertificateHolder(signingCert.getEncoded()));
		this.gMt.addSignerInfoGenerator(sgi);
		/* Create a store of certificate chain */
		JcaCertStore certStore = new JcaCertStore(certList);
		/* Add certStore to CMSSignedDataGenerator generator */
		gMt.addCertificates(certStore);
	}

	@Override
	public void sign(byte[] document) throws Exception 
	{
		CMSSignedData oMt = null;
		if(this.gMt != null) 
		{
			CMSTypedData msg = new CMSProcessableByteArray(document);  // just data to be signed was set
			/* Create the Signer informations */
			oMt = this.gMt.generate(msg, true);
			this.signedDocument = oMt.getEncoded();
			this.oProvider.logout();
		}
		else
		{
			throw new Exception("Can't create a 'generator' for sign");
		}
	}

	/**
	 * setPin - Imposta il pin
	 * @param pin - Il pin
	 */
	private void setPin(String pin)
	{
		PIN = pin.toCharArray();
	}

	/**
	 * setProvider - Imposta la configurazione del provider PKCS11
	 * @param lib - La configurazione PKCS11
	 */
	private void setProvider(String lib)
	{
		PROVIDER = lib;
	}

	private void setVerifyertificates(int send)
	{
		this.verifyCertificate = send;
	}

	@Override
	public byte[] getSignedDocument() 
	{
		return this.signedDocument;
	}

	@Override
	public String getBase64SignedDocument() throws Exception 
	{
		if(this.signedDocument != null) 
		{
			return Base64.Encode(this.signedDocument);
		}
		/* Else return null */
		return null;
	}
}
