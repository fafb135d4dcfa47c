/*
 * Stand-in for NanoHTTPD's websocket module (see NanoWebSocketServer.java): one websocket
 * connection, taken over from the HTTP session that asked for the upgrade.
 */
package fi.iki.elonen;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import fi.iki.elonen.WebSocketFrame.CloseCode;
import fi.iki.elonen.WebSocketFrame.OpCode;

public abstract class WebSocket {
	private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
	protected final NanoHTTPD.IHTTPSession handshakeRequest;
	private OutputStream out;
	private volatile boolean open = false;

	public WebSocket(NanoHTTPD.IHTTPSession handshakeRequest) {
		this.handshakeRequest = handshakeRequest;
	}

	protected abstract void onPong(WebSocketFrame pong);

	protected abstract void onMessage(WebSocketFrame message);

	protected abstract void onClose(CloseCode code, String reason, boolean initiatedByRemote);

	protected abstract void onException(IOException e);

	public void send(String text) throws IOException {
		sendFrame(new WebSocketFrame(OpCode.Text, true, text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Here onClose runs as soon as the close frame is sent, whereas NanoHTTPD's WebSocket moves to
	 * a closing state and calls onClose only when the peer's close frame arrives.
	 */
	public void close(CloseCode code, String reason) throws IOException {
		sendClose(code, reason);
		open = false;
		onClose(code, reason, false);
	}

	private synchronized void sendFrame(WebSocketFrame frame) throws IOException {
		if (out == null)
			throw new IOException("websocket non aperto");
		frame.write(out);
	}

	private void sendClose(CloseCode code, String reason) throws IOException {
		byte[] text = reason == null ? new byte[0] : reason.getBytes(StandardCharsets.UTF_8);
		byte[] payload = new byte[2 + text.length];
		payload[0] = (byte) (code.code >>> 8);
		payload[1] = (byte) code.code;
		System.arraycopy(text, 0, payload, 2, text.length);
		sendFrame(new WebSocketFrame(OpCode.Close, true, payload));
	}

	/** the 101 answer; sending it hands the connection to this websocket until it closes */
	NanoHTTPD.Response handshake(String key) {
		return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, NanoHTTPD.MIME_PLAINTEXT, "") {
			@Override
			protected void send(OutputStream stream) {
				try {
					String accept = Base64.getEncoder().encodeToString(
							MessageDigest.getInstance("SHA-1").digest((key + GUID).getBytes(StandardCharsets.US_ASCII)));
					stream.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
							+ "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
					stream.flush();
					out = stream;
					open = true;
					readFrames(handshakeRequest.getInputStream());
				} catch (IOException e) {
					open = false;
					onException(e);
				} catch (java.security.NoSuchAlgorithmException e) {
					throw new IllegalStateException(e);
				} finally {
					try {
						stream.close();
					} catch (IOException e) {
					}
				}
			}
		};
	}

	private void readFrames(InputStream in) throws IOException {
		OpCode fragmented = null;
		java.io.ByteArrayOutputStream parts = new java.io.ByteArrayOutputStream();
		while (open) {
			WebSocketFrame frame;
			try {
				frame = WebSocketFrame.read(in);
			} catch (EOFException e) {
				open = false;
				onClose(CloseCode.AbnormalClosure, "connessione chiusa", true);
				return;
			}
			switch (frame.getOpCode()) {
			case Close:
				byte[] p = frame.getBinaryPayload();
				CloseCode code = p.length >= 2 ? CloseCode.of(((p[0] & 0xFF) << 8) | (p[1] & 0xFF)) : CloseCode.NoStatusRcvd;
				String reason = p.length > 2 ? new String(p, 2, p.length - 2, StandardCharsets.UTF_8) : "";
				sendClose(code == CloseCode.NoStatusRcvd ? CloseCode.NormalClosure : code, reason);
				open = false;
				onClose(code, reason, true);
				return;
			case Ping:
				sendFrame(new WebSocketFrame(OpCode.Pong, true, frame.getBinaryPayload()));
				break;
			case Pong:
				onPong(frame);
				break;
			case Continuation:
				parts.write(frame.getBinaryPayload());
				if (frame.isFin() && fragmented != null) {
					onMessage(new WebSocketFrame(fragmented, true, parts.toByteArray()));
					parts.reset();
					fragmented = null;
				}
				break;
			default:
				if (frame.isFin())
					onMessage(frame);
				else {
					fragmented = frame.getOpCode();
					parts.write(frame.getBinaryPayload());
				}
			}
		}
	}
}
