/*
 * Posts a list of form parameters to a URL with Apache HttpClient inside a privileged action and
 * returns the response body as text. Any Exception or Error is logged and turned into a null
 * result, and the client's connection manager is shut down in every case.
 */
package it.zalderix.applet.privileged;

import it.zalderix.applet.base.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.PrivilegedAction;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class ScannerSend implements PrivilegedAction<String> {

	String url;
	String base64;
	String fileName;
	String IdenAnag;
	private ArrayList<NameValuePair> postParameters;
	
	public ScannerSend(String url, ArrayList<NameValuePair> postParameters) {
		this.url = url;
		this.postParameters=postParameters;
	}

	public String run() {	
		HttpClient httpClient = new DefaultHttpClient();
		try{
			
			Logger.writeDebug("elcoApplet - ScannerSend - url "+url);
			
			HttpPost httpPost = new HttpPost(url);
			
			Logger.writeDebug("elcoApplet - ScannerSend - HttpPost");
			// The parameters are sent as a URL-encoded form body.
			httpPost.setEntity(new UrlEncodedFormEntity(postParameters));
			
			Logger.writeDebug("elcoApplet - ScannerSend - eseguo il post");
			HttpResponse response = httpClient.execute(httpPost);
			
			BufferedReader rd = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent()));
			 
			StringBuffer result = new StringBuffer();
			String line = "";
			// readLine drops line terminators, so a body of "a\nb" is returned as "ab".
			while ((line = rd.readLine()) != null) {
				result.append(line);
			}
			rd.close();
			
			Logger.writeInfo("elcoApplet - ScannerSend - Response: "+result.toString());

			return result.toString();
		}
		catch (Exception e) {
			Logger.writeError("elcoApplet - ScannerSend - Exception: "+e.getMessage());
		}catch (Error e) {
			Logger.writeError("elcoApplet - ScannerSend - Error: "+e.getMessage());
		} finally {
			// Runs on success and on failure, releasing the connections of this client, which is
			// created anew on each call.
			httpClient.getConnectionManager().shutdown();
		}
	
		return null;
		
	}

}
