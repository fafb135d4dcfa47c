/*
 * Connects pages to the applet over a NanoHTTPD WebSocket. Each connection joins a static set
 * while open. Text frames prefixed call_noapplet= or call= go to CallMethods with the elcoNoApplet
 * or elcoApplet target, and the JSON array result is sent back. sendToPages broadcasts scripts to
 * the whole set.
 */
package it.zalderix.applet.server;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.WebSocket;
import fi.iki.elonen.WebSocketFrame;

import it.zalderix.applet.base.CallMethods;
import it.zalderix.applet.base.Logger;
import it.zalderix.applet.elcoApplet;
import it.zalderix.applet.elcoNoApplet;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;

public class ElcoWebSocket extends WebSocket {
	/** pagine collegate: ricevono gli script che l'applet invia con CallJS */
	private static final Set<ElcoWebSocket> pages = new CopyOnWriteArraySet<ElcoWebSocket>();
	private elcoApplet applet;
	private elcoNoApplet noapplet;
			
	public ElcoWebSocket(NanoHTTPD.IHTTPSession handshakeRequest, elcoNoApplet noapplet, elcoApplet applet) {
		super(handshakeRequest);
		this.noapplet = noapplet;
		this.applet = applet;
		// Registering in the constructor lets sendToPages reach the connection as soon as it
		// exists.
		pages.add(this);
		Logger.writeInfo("avvio websocket");
	}

	@Override
    protected void onPong(WebSocketFrame pong) {
		Logger.writeInfo("ping - client connesso");
    }
	
	@Override
    protected void onMessage(WebSocketFrame frame) {
		JSONArray ret = null;
		
		switch (frame.getOpCode()) {
        case Text:
        	String fr = frame.getTextPayload();
        	// The prefix is stripped and the rest handed over, e.g. call=X calls CallMethods with
        	// X and the applet.
        	if  (fr.startsWith("call_noapplet="))
        		ret = CallMethods.call(fr.replaceFirst("call_noapplet=", ""),this.noapplet);
        	else if (fr.startsWith("call="))
        		ret = CallMethods.call(fr.replaceFirst("call=", ""),this.applet);
            break;
        case Binary:
            frame.getBinaryPayload();
            break;
        default:
            break;
		}
		// Every frame gets a reply: binary frames, unmatched text or a null result produce an
		// empty array "[]".
		if (ret == null)  ret = new JSONArray();
		try {
			this.send(ret.toString());
		} catch (IOException e) {
			Logger.writeError(e.getLocalizedMessage());
		}
    }

	@Override
    protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
		pages.remove(this);
		Logger.writeInfo(MessageFormat.format("chiusura websocket: {0}",reason));
    }

	/**
	 * Invia uno script javascript a tutte le pagine collegate
	 */
	public static void sendToPages(String script) {
		// The copy-on-write set iterates over a snapshot, so connections opening or closing
		// meanwhile don't disturb the loop; a failed send is logged and the rest still get the
		// script.
		for (ElcoWebSocket page : pages) {
			try {
				page.send(script);
			} catch (IOException e) {
				Logger.writeError("ElcoWebSocket.sendToPages - " + e.getLocalizedMessage());
			}
		}
	}

	@Override
    protected void onException(IOException e) {
        throw new UnsupportedOperationException(e); 
    }
}
