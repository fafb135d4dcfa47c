/*
 * Signs the applet's document with a signer class loaded by name inside a privileged action. run
 * instantiates the named Isign implementation and initialises it with the provider from
 * applet.getPkcs11Provider(), the PIN and the optional parameters. It then signs
 * applet.getDocument() and returns getSignedDocument(). Any exception is logged and returned as
 * the result instead of being thrown, so callers must check whether the returned Object is an
 * Exception.
 */
package it.zalderix.applet.privileged;

import it.zalderix.applet.base.Logger;
import it.zalderix.applet.elcoApplet;
import it.zalderix.applet.firma.Isign;

import java.io.IOException;
import java.security.PrivilegedAction;

/**
 * Privileged action that signs the applet's document with the given Isign
 * implementation; returns the signed document or the exception raised.
 * 
 */
public class signPrivileged implements PrivilegedAction {

    String className;
    String pin;
    /**
     * Null when the three-argument constructor is used; it is passed unchanged to Isign.init.
     */
    String params;
    elcoApplet applet;

    public signPrivileged(String className,String pin,elcoApplet applet) {	
        this(className, pin, null, applet);
    }

    public signPrivileged(String className, String pin, String params, elcoApplet applet) {
        this.className = className;
        this.pin = pin;
        this.params = params;
        this.applet = applet;

    }

    public Object run() {

        try {

            // className must name a class that implements Isign and has an accessible no-argument
            // constructor; otherwise one of the exceptions below is returned.
            Isign s = (Isign) Class.forName(className).newInstance();
            s.init(applet.getPkcs11Provider(), pin, params);
            Logger.writeDebug("elcoApplet - signPrivileged - init " + applet.getPkcs11Provider());
            s.sign(applet.getDocument());
            return s.getSignedDocument();

        } catch (IOException e) {
            Logger.writeError("elcoApplet - signPrivileged - IOException " + e.getMessage());
            // Exceptions are returned, not thrown, so failures reach the caller as the result
            // value.
            return e;
        } catch (ClassNotFoundException e) {
            Logger.writeError("elcoApplet - signPrivileged - ClassNotFoundException " + e.getMessage());
            return e;
        } catch (InstantiationException e) {
            Logger.writeError("elcoApplet - signPrivileged - InstantiationException " + e.getMessage());
            return e;
        } catch (IllegalAccessException e) {
            Logger.writeError("elcoApplet - signPrivileged - IllegalAccessException " + e.getMessage());
            return e;
        } catch (Exception e) {
            Logger.writeError("elcoApplet - signPrivileged - Exception " + e.getMessage());
            return e;
        }
    }
}
