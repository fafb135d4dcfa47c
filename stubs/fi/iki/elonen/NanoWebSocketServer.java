/*
 * Stand-in for NanoHTTPD's websocket module of the 2.1 generation (NanoWebSocketServer, WebSocket,
 * WebSocketFrame), which no registry serves. Built on the real NanoHTTPD 2.1.1 and written from this
 * program's callers: an HTTP request that asks for a websocket upgrade (RFC 6455) is answered with
 * the handshake and handed to the WebSocket that openWebSocket gives; every other request is served
 * by NanoHTTPD as usual.
 */
package fi.iki.elonen;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

public abstract class NanoWebSocketServer extends NanoHTTPD {
	/** a server socket of the caller's own (e.g. TLS); when set, the server listens on it */
	protected ServerSocket myServerSocket;
	private final String hostname;
	private final int port;

	public NanoWebSocketServer(int port) {
		this(null, port);
	}

	public NanoWebSocketServer(String hostname, int port) {
		super(hostname, port);
		this.hostname = hostname;
		this.port = port;
	}

	@Override
	public void start() throws IOException {
		if (myServerSocket == null) {
			super.start();
			return;
		}
		myServerSocket.bind(hostname != null ? new InetSocketAddress(hostname, port) : new InetSocketAddress(port));
		Thread listener = new Thread(() -> {
			while (!myServerSocket.isClosed()) {
				try {
					Socket socket = myServerSocket.accept();
					Thread client = new Thread(() -> serveConnection(socket));
					client.setDaemon(true);
					client.start();
				} catch (IOException e) {
					// socket chiuso da stop()
				}
			}
		}, "NanoWebSocketServer Listener");
		listener.setDaemon(true);
		listener.start();
	}

	private void serveConnection(Socket socket) {
		try {
			HTTPSession session = new HTTPSession(new DefaultTempFileManager(), socket.getInputStream(), socket.getOutputStream(),
					socket.getInetAddress());
			while (!socket.isClosed())
				session.execute();
		} catch (Exception e) {
			// connessione terminata dal client
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	public void stop() {
		if (myServerSocket != null) {
			try {
				myServerSocket.close();
			} catch (IOException e) {
			}
		}
		super.stop();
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
