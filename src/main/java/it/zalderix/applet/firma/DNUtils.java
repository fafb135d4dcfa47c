/*
 * Pulls single attribute values out of a BouncyCastle X509Name; each public getter passes one
 * standard attribute OID to getDNPart, which does the lookup.
 */
package it.zalderix.applet.firma;

import java.util.Vector;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.X509Name;

public class DNUtils {

	public DNUtils() {

	}

	public String getCommonName(X509Name dn) {
		return getDNPart(dn, X509Name.CN);
	}

	public String getOrgUnit(X509Name dn) {
		return getDNPart(dn, X509Name.OU);
	}

	public String getOrganization(X509Name dn) {
		return getDNPart(dn, X509Name.O);
	}

	public String getLocality(X509Name dn) {
		return getDNPart(dn, X509Name.L);
	}

	public String getState(X509Name dn) {
		return getDNPart(dn, X509Name.ST);
	}

	public String getCountryCode(X509Name dn) {
		return getDNPart(dn, X509Name.C);
	}

	public String getEmail(X509Name dn) {
		return getDNPart(dn, X509Name.E);
	}

	public String getGivenName(X509Name dn) {
		return getDNPart(dn, X509Name.GIVENNAME);
	}

	public String getSurName(X509Name dn) {
		return getDNPart(dn, X509Name.SURNAME);
	}

	public String getSerialNumber(X509Name dn) {
		return getDNPart(dn, X509Name.SN);
	}

	public String getDNQualifier(X509Name dn) {
		return getDNPart(dn, X509Name.DN_QUALIFIER);
	}

	
	/**
	 * The OID and value vectors are parallel, so the index of the first matching OID picks its
	 * value; a repeated attribute, such as two OU entries, yields only the first, and an absent
	 * one yields null.
	 */
	private String getDNPart(X509Name dn, DERObjectIdentifier oid) {
		Vector<?> oIDsVect = dn.getOIDs();
		int i = oIDsVect.indexOf(oid);
		if (i >= 0) {
			Vector<?> valuesVect = dn.getValues();
			return (String) valuesVect.get(i);
		}
		return null;
	}

}
