/*
 * Fetches the bytes found at a URL by delegating to ByteArray.GetArrayBytesFromUrl inside a
 * privileged action, letting its exceptions propagate.
 */
package it.zalderix.applet.privileged;

import it.zalderix.applet.base.ByteArray;

import java.security.PrivilegedExceptionAction;

public class GetArrayBytesFromUrl implements PrivilegedExceptionAction<byte[]>{

	private String url;

	public GetArrayBytesFromUrl(String url) {
		this.url = url;
	}

	@Override
	public byte[] run() throws Exception {

		return ByteArray.GetArrayBytesFromUrl(url);
	}

}
