/*
 * Stand-in for NanoHTTPD's websocket module of the 2.1 generation (NanoWebSocketServer, WebSocket,
 * WebSocketFrame), which no registry serves. Built on the real NanoHTTPD 2.1.1 and written from this
 * program's callers: an HTTP request that asks for a websocket upgrade (RFC 6455) is answered with
 * the handshake and handed to the WebSocket that openWebSocket gives; every other request is served
 * by NanoHTTPD as usual.
 */
package fi.iki.elonen;

import java.net.ServerSocket;
import java.util.Map;

public abstract class NanoWebSocketServer extends NanoHTTPD {
	/** a server socket of the caller's own (e.g. TLS); when set, the server listens on it */
	protected ServerSocket myServerSocket;

	public NanoWebSocketServer(int port) {
		super(port);
	}

	public NanoWebSocketServer(String hostname, int port) {
		super(hostname, port);
	}

	protected abstract WebSocket openWebSocket(IHTTPSession handshake);

	@Override
	public Response serve(IHTTPSession session) {
		Map<String, String> headers = session.getHeaders();
		String key = headers.get("sec-websocket-key");
		if ("websocket".equalsIgnoreCase(headers.get("upgrade")) && key != null) {
			return openWebSocket(session).handshake(key);
		}
		return super.serve(session);
	}
}
