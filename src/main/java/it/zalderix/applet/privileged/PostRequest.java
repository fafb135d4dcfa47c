/*
 * Sends an HTTP POST through Apache HttpClient as a privileged action. The body is encoded as
 * UTF-8 and the caller's Content-Type header is set. The whole response body is read into a
 * String, then logged and returned. The client's connection manager is shut down in a finally
 * block, so connections are released even when the request or the read throws.
 */
package it.zalderix.applet.privileged;

import it.zalderix.applet.base.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.PrivilegedExceptionAction;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class PostRequest implements PrivilegedExceptionAction<String> {
	
	String url;
	String content_type;
	String body;
	
	public PostRequest(String url, String content_type, String body) {
		this.url = url;
		this.content_type = content_type;
		this.body = body;
	}
	
	@Override
	public String run() throws Exception {
		HttpClient httpclient = new DefaultHttpClient();
		try {
		HttpPost httppost = new HttpPost(this.url);		
    	
    	Logger.writeDebug("elcoApplet - PostRequest - url: " + url);
    	
    	Logger.writeDebug("elcoApplet - PostRequest - content-type: " + content_type);
    	
    	httppost.setHeader("Content-Type", content_type);		
    	
    	Logger.writeDebug("elcoApplet - PostRequest - body: " + body);
    	

        HttpEntity entity = new StringEntity(this.body, "UTF-8");
        httppost.setEntity(entity);            

		HttpResponse response = httpclient.execute(httppost);
		// The response is decoded with the platform default charset, because no charset is given
		// to the reader.
		BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));   
		
		// The body is read in 4096-character chunks and appended until read reports end of stream.
		char[] line = new char[4096]; 
		StringBuffer ret = new StringBuffer();		
		
		for (int n; (n = rd.read(line)) > 0;) { 
            ret.append(line, 0, n);
          }
		
		rd.close();
		
		Logger.writeInfo("elcoApplet - PostRequest - Response: " + ret.toString());
		return ret.toString();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

}
