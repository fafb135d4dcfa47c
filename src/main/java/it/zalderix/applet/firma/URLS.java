package it.zalderix.applet.firma;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

/**
 * Collects string values from a certificate extension by walking its DER tree.
 */
public class URLS
{
    /**
     * Ritorna una lista di valori DEREncoded
     * @param cert X509Certificate - Il certificato X509 v3 
     * @param oid String  - Try 
     * "1.3.6.1.5.5.7.1.1" - Authority Information Access 
     * "2.5.29.31" - CRL Distribution Points 
     * "2.5.29.35" - Authority Key Identifier 
     * "2.5.29.19" - Basic Constraints 
     * "2.5.29.14" - Subject Key Identifier
     * @return Vector (oggetti String)  
     * @throws CertificateParsingException
     */
    public static final Vector<String> getURLS(X509Certificate cert, String oid) throws CertificateParsingException
    {
    	try
    	{
    		// getExtensionValue wraps the extension in an OCTET STRING, so decoding happens twice.
    		// A missing extension ends as a CertificateParsingException.
    		byte[] bytes = cert.getExtensionValue (oid);

    		DEROctetString oct = (DEROctetString) (new ASN1InputStream(new ByteArrayInputStream (bytes)).readObject());

    		return URLS.getDERValue(new ASN1InputStream (new ByteArrayInputStream(oct.getOctets())).readObject());
    	}
    	catch(Exception e)
    	{
    		throw new CertificateParsingException (e.toString());
    	}
    }
    
    /**
     * Decodifica un oggetto DER
     * @param object ASN1Primitive - l'oggetto da decodificare
     * @return Vector (un vettore di stringhe)
     */
    private static final Vector<String> getDERValue (ASN1Primitive object)
    {
		// Sequences are flattened recursively in order. Elements that are neither sequences nor
		// tagged objects return null and are dropped.
		if(object instanceof ASN1Sequence)
		{
		   Vector<String> v = new Vector<String>();

		   ASN1Sequence sequence = (ASN1Sequence) object;

		   for(Enumeration e = sequence.getObjects();e.hasMoreElements();)
		   {
	           Vector<String> r = URLS.getDERValue( (ASN1Primitive) e.nextElement());
	           if (r != null)
	        	   v.addAll(r);
		   }

		   return v;
		}
		else if(object instanceof ASN1TaggedObject)
		{
			ASN1TaggedObject taggedObject = (ASN1TaggedObject) object;

		    // Explicit tags are unwrapped. Implicit ones are read as raw octets, which is how an
		    // implicitly tagged URI name yields its URL text.
		    if(taggedObject.isExplicit() && !taggedObject.isEmpty()) 
		    	return URLS.getDERValue( taggedObject.getObject() );
		    else
		    {
               ASN1OctetString octetString = (ASN1OctetString) taggedObject.getObject(); 

               // Bytes are decoded with the platform default charset.
               String value = new String(octetString.getOctets());
               
               Vector<String> v = new Vector<String>();
               
               v.add(value);
               
		       return v;
		    }
		}

		return null;
    }

}
