package it.zalderix.applet.firma;

import it.zalderix.applet.base.Utils;

import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Base per il recupero delle informazioni di firma: dal certificato del firmatario compila SignInfo
 */
public abstract class RetrieveSignInfoBase {

	/**
	 * certificato del firmatario corrente
	 */
	protected X509Certificate cert = null;

	/**
	 * certificato della CA che ha emesso quello del firmatario, se presente nella firma
	 */
	protected X509Certificate issuerCert = null;

	/**
	 * documento originale (contenuto firmato)
	 */
	public byte[] originalData = null;

	/**
	 * esito dell'operazione: 0 ok, 1 errore generico, 2 contenuto non firmato
	 */
	public int opStatus = 0;

	/**
	 * Text of the failure when opStatus is not 0.
	 */
	public String opStatusErrorDescr = "";

	/**
	 * Adds BC only when absent, so repeated construction never registers it twice.
	 */
	protected RetrieveSignInfoBase() throws Exception {
		// le sottoclassi usano il provider "BC"
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
	}

	public abstract SignInfo[] getSignInfo(byte[] signedData);

	/**
	 * data della firma corrente
	 */
	public abstract Date getSignTime();

	/**
	 * imposta la data di marca temporale della firma corrente, se presente
	 */
	protected abstract void getTimeStampDate(SignInfo info);

	/**
	 * verifica la firma corrente con il certificato del firmatario
	 */
	protected abstract boolean verifyDigest();

	/**
	 * Compila le informazioni della firma corrente dal certificato del firmatario
	 */
	protected SignInfo getInfo() throws Exception {
		// Needs cert set by the subclass. issuerCert may be null, which makes the revocation check
		// fail.
		SignInfo info = new SignInfo();
		DNUtils dn = new DNUtils();
		X509Name issuer = new X509Name((ASN1Sequence) ASN1Primitive.fromByteArray(cert.getIssuerX500Principal().getEncoded()));
		X509Name subject = new X509Name((ASN1Sequence) ASN1Primitive.fromByteArray(cert.getSubjectX500Principal().getEncoded()));

		info.CA = cert.getIssuerX500Principal().getName();
		// nvl turns missing DN attributes into empty strings.
		info.CA_countrycode = nvl(dn.getCountryCode(issuer));
		info.signer = cert.getSubjectX500Principal().getName();
		info.signer_codFisc = nvl(dn.getSerialNumber(subject));
		info.signer_commonName = nvl(dn.getCommonName(subject));
		info.signer_organization = nvl(dn.getOrganization(subject));
		info.signer_organization_unit = nvl(dn.getOrgUnit(subject));
		info.signer_id = cert.getSerialNumber().toString();
		info.signer_state = nvl(dn.getState(subject));
		info.signer_email = nvl(dn.getEmail(subject));
		// Same bit that Isign.nonRepudiation tests.
		info.signer_nonRepudiation = cert.getKeyUsage() != null && cert.getKeyUsage()[1];
		info.signer_validFromDate = Utils.DateToString(cert.getNotBefore());
		info.signer_validToDate = Utils.DateToString(cert.getNotAfter());
		info.signer_signAlgName = cert.getSigAlgName();
		info.signer_certType = cert.getType();
		try {
			info.signer_signDate = Utils.DateToString(getSignTime());
		} catch (Exception e) {
			info.signer_signDate = null;
		}
		try {
			// A revocation failure only sets status and error. The checks below may overwrite
			// them.
			info.signer_revInfos = new CRLS().getRevocationInfos(cert, issuerCert);
		} catch (SignInfoException e) {
			info.status = e.status;
			info.error = e.error;
		}
		getTimeStampDate(info);

		// An invalid signature or a certificate not valid at signing time overrides any revocation
		// status. A missing signing time also lands in this catch.
		if (!verifyDigest()) {
			info.status = SignInfo.ERROR_INVALID_SIGN;
			info.error = "Firma non valida";
		} else {
			try {
				cert.checkValidity(getSignTime());
			} catch (Exception e) {
				info.status = SignInfo.ERROR_NOT_VALID_CERT;
				info.error = "Certificato non valido alla data della firma: " + e.getMessage();
			}
		}
		return info;
	}

	private static String nvl(String s) {
		return s == null ? "" : s;
	}
}
