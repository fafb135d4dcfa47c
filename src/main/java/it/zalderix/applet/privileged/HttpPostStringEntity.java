package it.zalderix.applet.privileged;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;

/**
 * classe per Post Http
 */
public class HttpPostStringEntity extends HttpPostAbstract {

    private final String body;

    /**
     * costruttore
     * @param urlDaChiamare url da chiamare
     * @param content_type tipo contenuto
     * @param body body
     */
    public HttpPostStringEntity(String urlDaChiamare, String content_type, String body) {
        super(urlDaChiamare, content_type);
        this.body = body;
    }

    @Override
    protected AbstractHttpEntity getEntity() throws UnsupportedEncodingException {
        // StringEntity(String) encodes as ISO-8859-1 with type text/plain. A content_type set by
        // the parent header takes the place of that type.
        return new StringEntity(body);
    }
}
