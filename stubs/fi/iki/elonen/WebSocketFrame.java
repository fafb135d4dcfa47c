/* Stand-in for NanoHTTPD's websocket module (see NanoWebSocketServer.java): one RFC 6455 frame. */
package fi.iki.elonen;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class WebSocketFrame {

	public enum OpCode {
		Continuation(0), Text(1), Binary(2), Close(8), Ping(9), Pong(10);

		final int code;

		OpCode(int code) {
			this.code = code;
		}

		static OpCode of(int code) throws IOException {
			for (OpCode o : values())
				if (o.code == code)
					return o;
			throw new IOException("opcode websocket sconosciuto: " + code);
		}
	}

	public enum CloseCode {
		NormalClosure(1000), GoingAway(1001), ProtocolError(1002), UnsupportedData(1003), NoStatusRcvd(1005),
		AbnormalClosure(1006), InvalidFramePayloadData(1007), PolicyViolation(1008), MessageTooBig(1009),
		MandatoryExt(1010), InternalServerError(1011);

		final int code;

		CloseCode(int code) {
			this.code = code;
		}

		static CloseCode of(int code) {
			for (CloseCode c : values())
				if (c.code == code)
					return c;
			return ProtocolError;
		}
	}

	private final OpCode opCode;
	private final boolean fin;
	private final byte[] payload;

	public WebSocketFrame(OpCode opCode, boolean fin, byte[] payload) {
		this.opCode = opCode;
		this.fin = fin;
		this.payload = payload;
	}

	public OpCode getOpCode() {
		return opCode;
	}

	public boolean isFin() {
		return fin;
	}

	public byte[] getBinaryPayload() {
		return payload;
	}

	public String getTextPayload() {
		return new String(payload, StandardCharsets.UTF_8);
	}

	/** reads one frame; a client's frames are masked */
	static WebSocketFrame read(InputStream in) throws IOException {
		int b0 = readByte(in), b1 = readByte(in);
		long len = b1 & 0x7F;
		if (len == 126)
			len = (readByte(in) << 8) | readByte(in);
		else if (len == 127) {
			len = 0;
			for (int i = 0; i < 8; i++)
				len = (len << 8) | readByte(in);
		}
		if (len > Integer.MAX_VALUE - 8)
			throw new IOException("frame websocket troppo grande");
		byte[] mask = new byte[4];
		boolean masked = (b1 & 0x80) != 0;
		if (masked)
			readFully(in, mask);
		byte[] payload = new byte[(int) len];
		readFully(in, payload);
		if (masked)
			for (int i = 0; i < payload.length; i++)
				payload[i] ^= mask[i % 4];
		return new WebSocketFrame(OpCode.of(b0 & 0x0F), (b0 & 0x80) != 0, payload);
	}

	/** writes the frame unmasked, as a server does */
	void write(OutputStream out) throws IOException {
		out.write((fin ? 0x80 : 0) | opCode.code);
		if (payload.length < 126)
			out.write(payload.length);
		else if (payload.length <= 0xFFFF) {
			out.write(126);
			out.write(payload.length >>> 8);
			out.write(payload.length);
		} else {
			out.write(127);
			for (int i = 7; i >= 0; i--)
				out.write((int) ((long) payload.length >>> (8 * i)));
		}
		out.write(payload);
		out.flush();
	}

	private static int readByte(InputStream in) throws IOException {
		byte[] b = new byte[1];
		readFully(in, b);
		return b[0] & 0xFF;
	}

	/** a page that sends nothing keeps its websocket: the socket's read timeout is not an end */
	private static void readFully(InputStream in, byte[] buf) throws IOException {
		for (int off = 0; off < buf.length;) {
			int n;
			try {
				n = in.read(buf, off, buf.length - off);
			} catch (SocketTimeoutException e) {
				continue;
			}
			if (n < 0)
				throw new EOFException();
			off += n;
		}
	}
}
