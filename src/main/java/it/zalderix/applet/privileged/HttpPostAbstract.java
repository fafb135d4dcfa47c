/*
 * Sends an HTTP POST to a fixed URL with a body supplied by a subclass, and returns the response
 * body as text, all inside a privileged action. run builds a fresh default client and sets an
 * optional Content-Type header. It then asks getEntity for the body, executes the request and
 * joins the response lines. Any Exception or Error is logged and yields null, and the client is
 * closed in the finally block.
 */
package it.zalderix.applet.privileged;

import it.zalderix.applet.base.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.PrivilegedAction;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.HttpClients;

/**
 * classe astratta per POST Http
 */
public abstract class HttpPostAbstract implements PrivilegedAction<String> {

    private final String url;
    /**
     * When null, no explicit header is set and the content type is left to the entity.
     */
    private final String content_type;

    public HttpPostAbstract(String urlDaChiamare, String content_type) {
        this.url = urlDaChiamare;
        this.content_type = content_type;
    }

    @Override
    public String run() {
        String resp = null;
        HttpClient httpclient = null;
        try {
            Logger.writeDebug(this.getClass().getSimpleName() + " - url " + url);
            httpclient = HttpClients.createDefault();
            HttpPost httppost = new HttpPost(url);
            if (this.content_type != null) {
                httppost.setHeader("Content-Type", this.content_type);
            }
            Logger.writeDebug(this.getClass().getSimpleName() + " - HttpPost");
            //applicazione delegata
            httppost.setEntity(getEntity());
            Logger.writeDebug(this.getClass().getSimpleName() + " - eseguo il post");
            HttpResponse response = httpclient.execute(httppost);
            // Lines are read with the platform default charset and appended without their line
            // breaks, so a multi-line reply comes back as one joined string.
            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder result = new StringBuilder();
            String line = "";
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }
            rd.close();
            resp = result.toString();
            Logger.writeInfo(this.getClass().getSimpleName() + " - Response: " + resp);
        } catch (Exception ex) {
            Logger.writeError(this.getClass().getSimpleName() + " - Exception: " + ex.getMessage());
        } catch (Error err) {
            Logger.writeError(this.getClass().getSimpleName() + " - Error: " + err.getMessage());
        } finally {
            // chiude anche la connessione della risposta
            HttpClientUtils.closeQuietly(httpclient);
        }
        // Null means the request failed at some step; an empty string means the server replied
        // with an empty body.
        return resp;
    }

    /**
     * Metodo per ottenere l'entity per la post 
     * @return AbstractHttpEntity
     * @throws UnsupportedEncodingException 
     * @see org.apache.http.entity.AbstractHttpEntity
     */
    protected abstract AbstractHttpEntity getEntity() throws UnsupportedEncodingException;

}
