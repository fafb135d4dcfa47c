package it.zalderix.applet.privileged;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.PrivilegedExceptionAction;
import java.util.Enumeration;

public class InetGetInetAddress implements PrivilegedExceptionAction<InetAddress> {

	private URL documentbase;

	public InetGetInetAddress(URL url) {
		documentbase = url;
	}

	public InetAddress run() throws UnknownHostException {
	    
		InetAddress inetAddress = getLocalHost();
		if (!isGoodAddress(inetAddress)) {
			try {
				inetAddress = getFromSocket();
			} catch (Exception e) {
                System.out.println("Impossibile aprire il socket verso "+documentbase.getHost());
			}
		}
		if (!isGoodAddress(inetAddress)) {
			try {
				inetAddress = getFromNetworkInterfaces();
			} catch (SocketException e) {
			    System.out.println(e.getLocalizedMessage());
				inetAddress = getLocalHost();
			}
		}
		return inetAddress;
	}

	private InetAddress getFromSocket() throws IOException {
		Socket socket = null;
		try {
			int port = 80;
			if (documentbase.getPort() != -1) {
				port=documentbase.getPort();
			}
			socket = new Socket(documentbase.getHost(), port);
			return socket.getLocalAddress();
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
	}

   private InetAddress getLocalHost() throws UnknownHostException {
        return InetAddress.getLocalHost();
    }
    
	private InetAddress getFromNetworkInterfaces() throws SocketException {
		for (Enumeration<NetworkInterface> nifs = NetworkInterface
				.getNetworkInterfaces(); nifs.hasMoreElements();) {
			NetworkInterface nif = nifs.nextElement();
			for (Enumeration<InetAddress> addrs = nif.getInetAddresses(); addrs.hasMoreElements();) {
				InetAddress addr = addrs.nextElement();
				if (isGoodAddress(addr)) {
					return addr;
				}
			}
		}
		return null;
	}

	/**
	 * Check if the address is a valid address for our use.
	 * 
	 * @param addr
	 * @return true if a good address
	 */
	private boolean isGoodAddress(InetAddress addr) {
        return addr != null && !addr.isLoopbackAddress() && !addr.isLinkLocalAddress()
				&& !addr.getHostAddress().equals(addr.getHostName());
	}
}
