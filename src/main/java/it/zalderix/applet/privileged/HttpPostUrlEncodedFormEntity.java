/*
 * Posts a list of name/value pairs as a URL-encoded form through the shared POST flow of
 * HttpPostAbstract.
 */
package it.zalderix.applet.privileged;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.AbstractHttpEntity;

/**
 * classe per POST Http
 */
public class HttpPostUrlEncodedFormEntity extends HttpPostAbstract {

    private final ArrayList<NameValuePair> postParameters;

    /**
     * costruttore
     * @param url url da chiamare
     * @param postParameters parametri della post
     */
    public HttpPostUrlEncodedFormEntity(String url, ArrayList<NameValuePair> postParameters) {
        // A null content type means no header is set here, so the form entity's own content type
        // is sent.
        super(url, null);
        this.postParameters = postParameters;
    }

    @Override
    protected AbstractHttpEntity getEntity() throws UnsupportedEncodingException {
        // Encodes the pairs with the library's default charset each time run asks for the body.
        return new UrlEncodedFormEntity(postParameters);
    }

}
