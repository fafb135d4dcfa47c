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

/**
 * classe per ottenere l'indirizzo locale della macchina
 */
public class InetGetInetAddress implements PrivilegedExceptionAction<InetAddress> {

    private final URL documentbase;

    /**
     * costruttore
     * @param documentbase documentbase (punto di partenza per l'applet)
     */
    public InetGetInetAddress(URL documentbase) {
        this.documentbase = documentbase;
    }

    @Override
    public InetAddress run() throws UnknownHostException {
        Logger.writeDebug("InetGetInetAddress - inizio ");
        // This call is outside the try, so if the local host lookup fails, UnknownHostException is
        // thrown before any other probe is tried.
        InetAddress hostname_inetAddress = this.getLocalHost();
        
        // Order of attempts: the local host name, then the local end of a socket to the
        // documentbase host, then the first suitable interface address.
        InetAddress inetAddress = hostname_inetAddress;
        try {
            // se l'indirizzo del localhost non e' valido provo con il socket e poi con le interfacce di rete
		// Try to get the network interface address by doing a socket
		// connection to the applet server, which should give us an address
		// that can connect to the applet server from the client machine.
		// Proviamo a vedere se l'indirizzo locale non va bene
            if (!isGoodAddress(inetAddress)) {
                try {
                    Logger.writeDebug("InetGetInetAddress.getFromSocket()");
                    inetAddress = this.getFromSocket();
                } catch (IOException ioex) {
                    String host;
                    host = documentbase.getHost();
                    Logger.writeError("InetGetInetAddress.getFromSocket() - errore aprendo " + host + " " + ioex.getLocalizedMessage());
                    // The method falls back to the local host address so that the interface scan
                    // below still runs.
                    inetAddress = hostname_inetAddress;
                }

		        // provo con le interfacce di rete
                if (inetAddress == null || !isGoodAddress(inetAddress)) {
				// We failed to get an address from a socket connection
				// to the applet server. So, lets try the address
				// of the NetworkInterfaces on this machine.
                    try {
                        Logger.writeDebug("InetGetInetAddress.getFromNetworkInterfaces()");
                        inetAddress = this.getFromNetworkInterfaces();
                    } catch (SocketException ex) {
                        Logger.writeError("InetGetInetAddress.getFromNetworkInterfaces() - " + ex.getMessage());
					// There is some issue with getting the network
					// interface addresses on this machine. So, the
					// fail-safe solution is to try to get the address
					// from the local host. We know getLocalHost() does not
					// work under certain conditions. So, hopefully,
					// this does.
                        inetAddress = hostname_inetAddress;
                    }
                }

                // getFromNetworkInterfaces returns null when no interface has a suitable address.
                if (inetAddress == null) {
					// There was no valid address found on the
					// NetworkInterfaces of this machine. So,
					// getLocalHost() is still our best option.
                    Logger.writeInfo("InetGetInetAddress restituisco getLocalHost, socket e networkinterfaces non hanno funzionato");
                    inetAddress = hostname_inetAddress;
                }
            }
        } catch (Exception e) {
            Logger.writeError("InetGetInetAddress - errore non gestito - " + e.getLocalizedMessage());
            // The result can still be a loopback or unsuitable address when every probe fails. The
            // method only throws when getLocalHost fails.
            inetAddress = hostname_inetAddress;
        }
        Logger.writeDebug("InetGetInetAddress - fine");
        return inetAddress;
    }

    /**
     * restituisce l'indirizzo locale della connessione verso l'host del documentbase
     * @return InetAddress
     * @throws IOException
     */
    private InetAddress getFromSocket() throws IOException {
        InetAddress inetaddress = null;
        Socket socket = null;
        try {
            int porta;
            if (this.documentbase.getPort() != -1) {
                porta = this.documentbase.getPort();
            } else {
                porta = 80; //di default cerco la porta 80
            }

            socket = new Socket(this.documentbase.getHost(), porta);
            // The local address of a connected socket belongs to the interface the system uses to
            // reach that host.
            inetaddress = socket.getLocalAddress();
        } finally {
            try {
                socket.close();
            } catch (Exception ex) {
                Logger.writeError("InetGetInetAddress.getFromSocket() socket.close() - " + ex.getMessage());
            }
        }
        return inetaddress;
    }

    /**
     * restituisce il localhost
     * @return InetAddress
     * @throws UnknownHostException
     */
    private InetAddress getLocalHost() throws UnknownHostException {
        return InetAddress.getLocalHost();
    }

    /**
     * risolve l'indirizzo a partire dal suo indirizzo ip
     * @return InetAddress
     * @throws UnknownHostException
     */
    private InetAddress getByName(InetAddress ip) throws UnknownHostException {
        return InetAddress.getByName(ip.getHostAddress());
    }

    /**
     * restituisce il primo indirizzo valido tra le interfacce di rete
     * @return InetAddress
     * @throws SocketException
     */
    private InetAddress getFromNetworkInterfaces() throws SocketException {
        Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
		// Iterate over all the network interfaces
        while (e.hasMoreElements()) {
            NetworkInterface n = e.nextElement();
            Enumeration<InetAddress> ee = n.getInetAddresses();
			// Iterate over all IP address on each network interface
            while (ee.hasMoreElements()) {
                InetAddress i = ee.nextElement();
                if (isGoodAddress(i)) {
                    return i;
                }
            }
        }
		// If we got to this point, we could not find a valid
		// address assigned to any of the available NetworkInterfaces.
        return null;
    }

	/**
	 * Check if the address is a valid address for our use.
	 * 
	 * @param addr
	 * @return true if a good address
	 */
    /**
     * controllo che l'inetaddress sia corretto
     * @param ia InetAddress
     * @return boolean
     */
    private boolean isGoodAddress(InetAddress ia) {
        return ia != null && !ia.isLoopbackAddress()
                && !ia.isLinkLocalAddress() && !ia.getHostAddress().equals(ia.getHostName());
    }
}
