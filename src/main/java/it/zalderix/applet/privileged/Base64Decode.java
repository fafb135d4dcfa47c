/*
 * Decodes a Base64 string into raw bytes with Bouncy Castle, as a privileged action whose decoding
 * errors propagate to the caller.
 */
package it.zalderix.applet.privileged;

import java.security.PrivilegedExceptionAction;

import org.bouncycastle.util.encoders.Base64;

public class Base64Decode implements PrivilegedExceptionAction<byte[]> {
	
	private String b64input;


	public Base64Decode(String b64input) {
		this.b64input = b64input;
	}
	
	@Override
	public byte[] run() throws Exception {
		return Base64.decode(b64input);
	}

}
