package it.zalderix.applet.privileged;

import it.zalderix.applet.base.Logger;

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


	public InetGetInetAddress(URL documentbase) {
		this.documentbase = documentbase;
	}

	@Override
	public InetAddress run() throws UnknownHostException {
		InetAddress ia = getLocalHost();

		// Try to get the network interface address by doing a socket
		// connection to the applet server, which should give us an address
		// that can connect to the applet server from the client machine.
		if (!isGoodAddress(ia)) {
			Logger.writeDebug("InetGetInetAddress.getLocalHost() !isGoodAddress()");

			try {
				ia = getFromSocket();
			} catch (Exception ex) {
				Logger.writeError("InetGetInetAddress.getFromSocket() - errore aprendo " + documentbase.getHost());
			}

			if (!isGoodAddress(ia)) {
				Logger.writeDebug("InetGetInetAddress.getFromSocket() !isGoodAddress()");
				// We failed to get an address from a socket connection
				// to the applet server. So, lets try the address
				// of the NetworkInterfaces on this machine.
				try {
					ia = getFromNetworkInterfaces();
				} catch (SocketException ex) {
					Logger.writeError("InetGetInetAddress.getFromNetworkInterfaces() - " + ex.getMessage());
					// There is some issue with getting the network
					// interface addresses on this machine. So, the
					// fail-safe solution is to try to get the address
					// from the local host. We know getLocalHost() does not
					// work under certain conditions. So, hopefully,
					// this does.
					ia = getLocalHost();
				}
				if (ia == null) {
					Logger.writeDebug("InetGetInetAddress.getFromNetworkInterfaces() - nessuna interfaccia valida, ritorno getLocalHost()");
					// There was no valid address found on the
					// NetworkInterfaces of this machine. So,
					// getLocalHost() is still our best option.
					ia = getLocalHost();
				}
			}
		}

		return ia;
	}

	private InetAddress getFromSocket() throws IOException {
		InetAddress result;
		Socket sSocket = null;
		try {

			int realPort = 80;

			if( documentbase.getPort() != -1 ) {
				realPort = documentbase.getPort();
			}


			sSocket = new Socket(documentbase.getHost(), realPort);
			result = sSocket.getLocalAddress();

		} finally {
			try {
				sSocket.close();
			} catch (Exception ex) {
				Logger.writeError("InetGetInetAddress.getFromSocket() socket.close() - " + ex.getMessage());
			}
		}
		return result;
	}

	private InetAddress getLocalHost() throws UnknownHostException {
		return InetAddress.getLocalHost();
	}

	private InetAddress getFromNetworkInterfaces() throws SocketException {
		// Iterate over all the network interfaces
		for (Enumeration<NetworkInterface> interfaces =
				NetworkInterface.getNetworkInterfaces();
				interfaces.hasMoreElements();) {

			NetworkInterface current = interfaces.nextElement();

			// Iterate over all IP address on each network interface
			for (Enumeration<InetAddress> addresses =
					current.getInetAddresses();
					addresses.hasMoreElements();) {
				InetAddress address = addresses.nextElement();
				if (isGoodAddress(address)) {
					return address;
				}
			}
		}
		// If we got to this point, we could not find a valid
		// address assigned to any of the available NetworkInterfaces.
		return null;
	}

	private boolean isGoodAddress(InetAddress address) {
		if (address != null &&
				!address.isLoopbackAddress() &&
				!address.isLinkLocalAddress() &&
				!address.getHostAddress().equals(address.getHostName())) {
			return true;
		} else {
			return false;
		}
	}

}
