/*
 * Encodes bytes as Base64 with Bouncy Castle and builds the result String from the encoded bytes
 * using the platform default charset.
 */
package it.zalderix.applet.privileged;

import java.security.PrivilegedExceptionAction;

import org.bouncycastle.util.encoders.Base64;

public class Base64Encode implements PrivilegedExceptionAction<String> {
	
	byte[] inBytes;

	public Base64Encode(byte[] inBytes) {
		this.inBytes = inBytes;
	}
	
	@Override
	public String run(){
		return new String(Base64.encode(inBytes));
	}

}
