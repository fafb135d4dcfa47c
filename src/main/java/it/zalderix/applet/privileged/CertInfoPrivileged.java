/*
 * Fetches certificate information from the applet's PKCS#11 provider through a signer class picked
 * by name at run time, packaged as a PrivilegedAction to run inside a privileged block.
 */
package it.zalderix.applet.privileged;

import it.zalderix.applet.base.Logger;
import it.zalderix.applet.elcoApplet;
import it.zalderix.applet.firma.Isign;

import java.security.PrivilegedAction;
import java.text.MessageFormat;

public class CertInfoPrivileged implements PrivilegedAction{
    String className, pin, params;
    elcoApplet applet;
    
    public CertInfoPrivileged(String className, String pin, String params, elcoApplet applet) {
    	super();
        this.className=className;
        this.pin=pin;
        this.params=params;
        this.applet=applet;
    }
    @Override
    public Object run(){ 
        Logger.writeDebug("elcoApplet - CertInfoPrivileged - run");
        try {
            // The named class needs a no-argument constructor and must implement Isign; otherwise
            // the failure lands in the catch below.
            Isign signer = (Isign) Class.forName(className).newInstance();
            Logger.writeDebug(MessageFormat.format("{0} - {1} - {2} {3}","elcoApplet", "CertInfoPrivileged","init",applet.getPkcs11Provider()));
            return signer.getCertificatesInfo(applet.getPkcs11Provider(),pin);
        } catch (Exception e) {
            Logger.writeError(MessageFormat.format("{0} - {1} - {2} {3}","elcoApplet", "CertInfoPrivileged","IOException",e.getMessage()));
            // Errors come back as the return value, so callers must check whether the result is an
            // Exception.
            return e;
        }
    }
}
